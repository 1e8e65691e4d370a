package com.bellavan.cue.ui.viewer

import com.bellavan.cue.core.AppGraph

/** Persist the reading language picked in the viewer. */
internal suspend fun persistReadingLang(graph: AppGraph, picked: String) {
    // The picked value is stored as given, without checks here.
    graph.prefs.setReadingLang(picked)
}
