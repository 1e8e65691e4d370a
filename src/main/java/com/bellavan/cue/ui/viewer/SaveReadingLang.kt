package com.bellavan.cue.ui.viewer

import com.bellavan.cue.core.AppGraph

/**
 * Persist a reading-language pick made from the deck's top bar.
 */
internal suspend fun saveReadingLang(graph: AppGraph, picked: String) {
    // The pick is stored as given, with no check here.
    graph.prefs.setReadingLang(picked)
}
