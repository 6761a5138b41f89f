package com.music.bitchord.playback.smart

import android.content.Context
import android.media.MediaCodec
import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaFormat
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import com.music.bitchord.playback.AudioCache
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Automix: plans the blend of two tracks from the energy of the outgoing track's tail and the
 * incoming track's head, decoded from bytes already on the device (a local file, or the audio cache:
 * the playing track as buffered, the next one's analysis head).
 */
internal object SmartMix {
    /** Where the outgoing track starts blending out, for how long, and where and how fast the next one comes in (ms). */
    data class Plan(val outAtMs: Long, val fadeMs: Long, val incomingStartMs: Long, val incomingRate: Float)

    /** Length of one energy window, in seconds. */
    const val WINDOW_SEC = 0.02
    /**
     * Seconds of the outgoing track's end that are analysed; a shorter track is read from its
     * start.
     */
    private const val TAIL_SEC = 40.0
    /**
     * Seconds of the incoming track's start that are analysed.
     */
    private const val HEAD_SEC = 30.0
    /**
     * Width of the moving average in [smooth]: 1 s, or 51 windows.
     */
    private const val SMOOTH_SEC = 1.0
    /**
     * The outro is where energy stays under 50% of the median level until the end.
     */
    private const val QUIET_RATIO = 0.5
    /**
     * A dip falls under 70% of the median level, and music must climb back to it afterwards.
     */
    private const val DIP_RATIO = 0.7
    /**
     * 10% of the loudest marks the first sound in [firstSound]; [rank] counts energy above 20% of
     * the median as music.
     */
    private const val SILENCE_RATIO = 0.1
    /**
     * The incoming track is sped up or slowed to the outgoing tempo only when the ratio is within
     * 6%.
     */
    private const val MAX_RATE_CHANGE = 0.06
    /**
     * Beat length used when no tempo is found, i.e. 120 BPM.
     */
    private const val DEFAULT_BEAT_SEC = 0.5

    @UnstableApi
    fun plan(context: Context, outgoing: MediaItem, incoming: MediaItem, durationMs: Long): Plan? {
        val durationSec = durationMs / 1000.0
        // A 200 s track is read from 160 to 200 s; a 30 s track from 0 to 30 s.
        val tailFrom = (durationSec - TAIL_SEC).coerceAtLeast(0.0)
        val tail = sourceOf(context, outgoing)?.use { energyCurve(it, tailFrom, durationSec) }.orEmpty()
        val head = sourceOf(context, incoming)?.use { energyCurve(it, 0.0, HEAD_SEC) }.orEmpty()
        if (tail.isEmpty() || head.isEmpty()) return null
        val outBpm = tempo(tail)
        val ranked = rank(candidates(tail, durationSec), tail, durationSec, beatSec(outBpm))
        val anchor = anchorOf(ranked) ?: return null
        // The blend length follows the outgoing tempo; the incoming tempo only sets the rate.
        val overlap = overlapOf(anchor, durationSec, outBpm, tempo(head))
        return Plan(
            outAtMs = (anchor.time * 1000).toLong(),
            fadeMs = (overlap.overlap * 1000).toLong(),
            incomingStartMs = (firstSound(head) * 1000).toLong(),
            incomingRate = overlap.incomingPlaybackRate.toFloat(),
        )
    }

    @UnstableApi
    private fun sourceOf(context: Context, item: MediaItem): MediaDataSource? {
        // Without a uri the media id is the cache key. A local uri is read directly, any other
        // through the cache under its custom key or the key derived from the uri.
        val uri = item.localConfiguration?.uri ?: return AudioCache.analysisSource(item.mediaId)
        return if (LocalAudioSource.isLocal(uri)) LocalAudioSource.open(context.contentResolver, uri)
        else AudioCache.analysisSource(item.localConfiguration?.customCacheKey ?: AudioCache.keyOf(uri))
    }

    /** RMS energy of the decoded audio between [fromSec] and [toSec], one sample per [WINDOW_SEC]. */
    fun energyCurve(source: MediaDataSource, fromSec: Double, toSec: Double): List<EnergySample> {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(source)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return emptyList()
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            // Seeks to the sync sample at or before [fromSec]. Frames decoded before it fall
            // before window 0 and are skipped below.
            extractor.seekTo((fromSec * 1e6).toLong(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            // 160 to 200 s gives 2000 windows; at least one even when [toSec] is not after
            // [fromSec].
            val windows = ((toSec - fromSec) / WINDOW_SEC).toInt().coerceAtLeast(1)
            val sums = DoubleArray(windows)
            val counts = IntArray(windows)
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                while (true) {
                    if (!inputDone) {
                        // Waits up to 10 ms (10,000 µs) for an input buffer.
                        val index = codec.dequeueInputBuffer(10_000)
                        if (index >= 0) {
                            val size = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
                            // Stops feeding at the end of the data or at the first sample past
                            // [toSec]. End-of-stream lets the decoder drain what it holds before
                            // the loop exits.
                            if (size < 0 || extractor.sampleTime > toSec * 1e6) {
                                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val out = codec.dequeueOutputBuffer(info, 10_000)
                    // No buffer yet, or a format or buffer change: keep feeding.
                    if (out < 0) continue
                    // Read per buffer, as the output format may change after decoding starts.
                    val channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    val rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    // Read as 16-bit little-endian PCM, scaled to -1..1 by 32768 below.
                    val pcm = codec.getOutputBuffer(out)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    val frames = pcm.remaining() / channels
                    for (frame in 0 until frames) {
                        // Time of each frame: the buffer's start plus its offset at the output
                        // sample rate.
                        val time = info.presentationTimeUs / 1e6 + frame.toDouble() / rate
                        val window = ((time - fromSec) / WINDOW_SEC).toInt()
                        if (window !in 0 until windows) continue
                        for (c in 0 until channels) {
                            val v = pcm.get(frame * channels + c) / 32768.0
                            sums[window] += v * v
                        }
                        // Counted per channel, so the RMS averages over every channel's samples.
                        counts[window] += channels
                    }
                    codec.releaseOutputBuffer(out, false)
                    // The loop ends only on the decoder's end-of-stream flag.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            } finally {
                codec.release()
            }
            return (0 until windows).filter { counts[it] > 0 }
                .map { EnergySample(fromSec + it * WINDOW_SEC, sqrt(sums[it] / counts[it])) }
        } finally {
            extractor.release()
        }
    }

    /** Beats per minute from the autocorrelation of energy rises, between 70 and 180; null without a beat. */
    fun tempo(curve: List<EnergySample>): Double? {
        // Onset strength: only rises in energy count; falls become 0.
        val onsets = curve.zipWithNext { a, b -> (b.energy - a.energy).coerceAtLeast(0.0) }
        // Lags in windows: 60/180/0.02 gives 16, 60/70/0.02 gives 42.
        val lags = (60.0 / 180 / WINDOW_SEC).toInt()..(60.0 / 70 / WINDOW_SEC).toInt()
        // Needs two periods of the longest lag: 84 onsets, about 1.7 s of curve.
        if (onsets.size < lags.last * 2) return null
        val best = lags.maxByOrNull { lag -> (lag until onsets.size).sumOf { onsets[it] * onsets[it - lag] } } ?: return null
        val strength = (best until onsets.size).sumOf { onsets[it] * onsets[it - best] }
        // A best lag of 25 windows (0.5 s) gives 120 BPM. No correlation at all means no beat.
        return if (strength > 0) 60.0 / (best * WINDOW_SEC) else null
    }

    private fun beatSec(bpm: Double?) = bpm?.let { 60.0 / it } ?: DEFAULT_BEAT_SEC

    /** The curve averaged over [SMOOTH_SEC], so single beats do not read as dips. */
    private fun smooth(curve: List<EnergySample>): List<EnergySample> {
        // 25 windows each side, a 51-window span; the span is cut short at the curve's ends.
        val half = (SMOOTH_SEC / WINDOW_SEC / 2).toInt()
        return curve.indices.map { i ->
            val span = curve.subList((i - half).coerceAtLeast(0), (i + half + 1).coerceAtMost(curve.size))
            EnergySample(curve[i].time, span.sumOf { it.energy } / span.size)
        }
    }

    /**
     * The upper middle value for an even count; 0 for an empty list.
     */
    private fun median(values: List<Double>) = values.sorted().let { if (it.isEmpty()) 0.0 else it[it.size / 2] }

    /**
     * Moments of the [tail] to blend out at: where the music falls quiet for good ("outro"), dips in
     * energy ("dip"), and the plain end of the track ("end", unmeasured).
     */
    fun candidates(tail: List<EnergySample>, durationSec: Double): List<MixCandidate> {
        val smoothed = smooth(tail)
        // An empty or all-silent tail gives no candidates, so [plan] returns null.
        val level = median(smoothed.map { it.energy }).takeIf { it > 0 } ?: return emptyList()
        val found = mutableListOf<MixCandidate>()
        // The outro starts where the energy stays under half the usual level until the end.
        val loudAfter = smoothed.indexOfLast { it.energy >= level * QUIET_RATIO }
        // No outro when the last window is still loud, or when no window reaches half the level.
        if (loudAfter in 0 until smoothed.size - 1) {
            val at = smoothed[loudAfter + 1]
            // Scored by how far under the median level it starts.
            found += MixCandidate(at.time, 1.0 - at.energy / level, "outro")
        }
        for (i in 1 until smoothed.size - 1) {
            val e = smoothed[i].energy
            val isMinimum = e < smoothed[i - 1].energy && e <= smoothed[i + 1].energy
            // A dip is followed by music again; a fall that lasts to the end is the outro.
            val recovers = (i + 1 until smoothed.size).any { smoothed[it].energy >= level * DIP_RATIO }
            // Dips within the last 3 s of the track are not kept.
            if (isMinimum && recovers && e < level * DIP_RATIO && durationSec - smoothed[i].time > 3) {
                found += MixCandidate(smoothed[i].time, 1.0 - e / level, "dip")
            }
        }
        // Always added, 6 s before the end, with a fixed low score of 0.2.
        found += MixCandidate((durationSec - 6).coerceAtLeast(0.0), 0.2, "end")
        return found
    }

    /**
     * [candidates] ranked for a blend of about eight beats: later moments rank higher, and music the
     * blend would cut off after it ranks lower.
     */
    fun rank(candidates: List<MixCandidate>, tail: List<EnergySample>, durationSec: Double, beatSec: Double): List<RankedMixCandidate> {
        val from = tail.firstOrNull()?.time ?: 0.0
        val level = median(tail.map { it.energy })
        return candidates.map { c ->
            val blendEnd = c.time + 8 * beatSec
            // Seconds of music (over 20% of the median) after an eight-beat blend from the
            // candidate, which the blend would cut off.
            val discarded = tail.count { it.time >= blendEnd && it.energy >= level * SILENCE_RATIO * 2 } * WINDOW_SEC
            // 0 at the tail's first sample, 1 at the track's end; the divisor is at least 1 s.
            val lateness = ((c.time - from) / (durationSec - from).coerceAtLeast(1.0)).coerceIn(0.0, 1.0)
            RankedMixCandidate(
                time = c.time,
                score = c.score,
                type = c.type,
                rankScore = c.score * (0.5 + 0.5 * lateness) - 0.05 * discarded,
                discardedMusicSeconds = discarded,
                measured = c.type != "end",
            )
        }.sortedByDescending { it.rankScore }
    }

    /**
     * Null only for an empty list.
     */
    fun anchorOf(ranked: List<RankedMixCandidate>): MixOutAnchor? =
        ranked.firstOrNull()?.let { MixOutAnchor(it.time, it.type, it.discardedMusicSeconds) }

    /**
     * The blend from [anchor]: a whole number of bars (four beats) of the outgoing tempo, 8 to 32
     * beats, within what is left of the track; the next track is played at the outgoing tempo when the
     * two are within a few percent.
     */
    fun overlapOf(anchor: MixOutAnchor, durationSec: Double, outBpm: Double?, inBpm: Double?): Overlap {
        val beat = beatSec(outBpm)
        // Room before the end, less 0.3 s, but never under one beat.
        val left = (durationSec - anchor.time - 0.3).coerceAtLeast(beat)
        // Whole bars, 8 to 32 beats: 50 s left at 0.5 s beats is 100 beats, clamped to 32; 5 s
        // left is 10 beats, rounded to 3 bars, 12.
        val beats = ((left / beat / 4).roundToInt() * 4).coerceIn(8, 32)
        // Capped by the room left, so in the 5 s case the blend is 5 s, and the returned beat
        // count can be under 8.
        val overlap = minOf(beats * beat, left)
        val ratio = if (outBpm != null && inBpm != null) outBpm / inBpm else 1.0
        // 124 out and 120 in give 1.033, within 6%, so the next track plays at 1.033; 130 and 120
        // give 1.083, so it plays at 1.0.
        val rate = if (abs(ratio - 1) <= MAX_RATE_CHANGE) ratio else 1.0
        return Overlap(overlap, (overlap / beat).roundToInt(), rate)
    }

    /** Seconds of silence at the start of [head]. */
    fun firstSound(head: List<EnergySample>): Double {
        // 0 for an empty head.
        val loudest = head.maxOfOrNull { it.energy } ?: return 0.0
        return head.firstOrNull { it.energy >= loudest * SILENCE_RATIO }?.time ?: 0.0
    }

    /**
     * Closes the source even when the block throws.
     */
    private inline fun <T> MediaDataSource.use(block: (MediaDataSource) -> T): T = try {
        block(this)
    } finally {
        close()
    }
}
