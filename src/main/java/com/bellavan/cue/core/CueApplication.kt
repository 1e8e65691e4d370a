package com.bellavan.cue.core

import android.app.Application

/**
 * Application subclass. Builds the [AppGraph] once in [onCreate]; it is
 * reachable via `(application as CueApplication).graph`.
 */
class CueApplication : Application() {
    /**
     * Reading graph before onCreate has run throws, since lateinit starts unset.
     */
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
    }
}
