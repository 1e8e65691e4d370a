package com.bellavan.cue.ui.present

/**
 * The named error codes the presentation page can report, keyed by their wire
 * strings. Unknown codes map to null.
 */
enum class CastRefusalCode(val wire: String) {
    Offline("offline"),
    InUse("in_use"),
    PresentationExpired("presentation_expired"),
    Reprovision("reprovision"),
    CodeExpired("code_expired"),
    /**
     * The semicolon ends the entry list; Kotlin requires it before the companion object can
     * follow.
     */
    ;

    companion object {
        /** The single inverse of [wire]; null for codes this build doesn't know. */
        fun from(code: String?): CastRefusalCode? = entries.firstOrNull { it.wire == code }
    }
}
