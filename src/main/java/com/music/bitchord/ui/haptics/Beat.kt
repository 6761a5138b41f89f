package com.music.bitchord.ui.haptics

/**
 * One tap in an effect's rhythm: which primitive to fire, how strongly, and how
 * long to wait before it. A haptic effect is just an ordered list of these, so
 * "skip next" reads as three rising beats and "resume" as a rising thump —
 * meaning you can feel which way a control acted without looking.
 */
internal class Beat(
    val kind: Kind,
    /** 0..1, fed straight to `PRIMITIVE_*` scale. */
    val scale: Float,
    /** Silence before this beat. */
    val gapMs: Long,
) {
    /**
     * pulseMs and amplitude are not read by Primitives.compose; only the kind, scale and gap reach
     * the composition.
     */
    enum class Kind(val pulseMs: Long, val amplitude: Int) {
        Tick(pulseMs = 8, amplitude = 110),
        LowTick(pulseMs = 10, amplitude = 95),
        Click(pulseMs = 14, amplitude = 210),
    }
}
