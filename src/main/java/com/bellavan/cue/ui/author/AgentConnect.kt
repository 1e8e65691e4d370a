package com.bellavan.cue.ui.author

/**
 * Where the agent connects Cue.
 */
object AgentConnect {
    /**
     * A const val is inlined into callers, so changing it requires rebuilding them.
     */
    const val CONNECT_URL = "https://app.vendor.example/connect"
}
