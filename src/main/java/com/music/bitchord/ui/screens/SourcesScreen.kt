package com.music.bitchord.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.music.bitchord.R
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.sources.SourceConfig
import com.music.bitchord.data.sources.SourceHealth
import com.music.bitchord.data.sources.SourceKind
import com.music.bitchord.data.sources.SourceRegistry
import com.music.bitchord.ui.components.FrostedTopBar
import kotlinx.coroutines.launch

/** The music sources page: the configured sources in rank order with their health, and the server editor; [onBack] leaves it. */
@Composable
fun SourcesScreen(onBack: () -> Unit) {
    val sources by AppSettings.sources.collectAsState()
    var editing by remember { mutableStateOf<SourceConfig?>(null) }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        FrostedTopBar(stringResource(R.string.sources), onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState())) {
            SettingsSection(R.string.sources_order_header)
            // produceState is keyed on config, so editing a source restarts its check; health
            // stays null, shown as checking, until health() returns.
            sources.forEach { config ->
                val health by produceState<SourceHealth?>(null, config) { value = checkSourceHealth(SourceRegistry.sourceOf(config)) }
                // The switch writes back the whole list with only this configId's enabled flag
                // changed, so rank order is kept.
                ListItem(
                    headlineContent = { Text(config.name) },
                    supportingContent = { Text(healthText(health)) },
                    trailingContent = {
                        Switch(config.enabled, { on -> AppSettings.setSources(sources.map { if (it.configId == config.configId) it.copy(enabled = on) else it }) })
                    },
                    modifier = Modifier.clickable { editing = config },
                )
            }
            SettingsFootnote(R.string.sources_order_footer)
            // Also shown when sources is empty, since none() is then true.
            if (sources.none { it.enabled && it.kind.canServeLossless }) SettingsFootnote(R.string.sources_no_lossless)
            SourceKind.entries.forEach { kind ->
                SettingsItem(stringResource(R.string.add_named_source, kind.label)) {
                    // The id is the kind's lowercase name, a dash, then the current time in ms. It
                    // is not in sources until saved, so ServerEditor treats it as new.
                    editing = SourceConfig("${kind.name.lowercase()}-${System.currentTimeMillis()}", kind)
                }
            }
        }
    }
    // The editor shows over the page while editing is set; dismissing clears it.
    editing?.let { ServerEditor(it, sources) { editing = null } }
}

/** Edits [initial] (a configured source, or a new one that [sources] does not hold yet) with a connection test. */
@Composable
private fun ServerEditor(initial: SourceConfig, sources: List<SourceConfig>, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember has no keys: the fields keep their text while this editor stays composed, even if
    // initial changes.
    val name = remember { mutableStateOf(initial.name) }
    val url = remember { mutableStateOf(initial.baseUrl) }
    val result = remember { mutableStateOf<SourceHealth?>(null) }
    val testing = remember { mutableStateOf(false) }
    // Decides update-in-place versus insert on save, and whether Remove is offered.
    val saved = sources.any { it.configId == initial.configId }
    // Rebuilt from the trimmed fields on each recomposition; the test and the save both use this
    // value.
    val candidate = initial.copy(name = name.value.trim(), baseUrl = url.value.trim())
    SettingsDialog(initial.kind.label, onDismiss, {
        // An existing source keeps its position; a new one is appended and the whole list
        // re-sorted with SourceKindComparator.
        AppSettings.setSources(
            if (saved) sources.map { if (it.configId == candidate.configId) candidate else it }
            else (sources + candidate).sortedWith(SourceKindComparator()),
        )
        onDismiss()
    }) {
        SettingsField(name, stringResource(R.string.name))
        SettingsField(url, stringResource(R.string.link))
        Row {
            TextButton({
                // Set before launching so the button is disabled at once and a second tap cannot
                // start another probe.
                testing.value = true
                scope.launch { probeServerEditor(::checkCandidateHealth, candidate, result, testing) }
            }, enabled = !testing.value) { Text(stringResource(if (testing.value) R.string.testing else R.string.test)) }
            if (saved) {
                // Matches on initial's configId, then closes the editor.
                TextButton({ AppSettings.setSources(sources.filterNot { it.configId == initial.configId }); onDismiss() }) {
                    Text(stringResource(R.string.remove_source))
                }
            }
        }
        result.value?.let { Text(healthText(it)) }
    }
}

/** What a health check found, as shown under a source. */
@Composable
private fun healthText(health: SourceHealth?): String = when (health) {
    // null means the check has not returned yet.
    null -> stringResource(R.string.checking)
    is SourceHealth.Reachable -> stringResource(R.string.connected) + " · ${health.latencyMs} ms"
    is SourceHealth.Unreachable -> stringResource(R.string.source_unreachable) + ": " + health.reason
}
