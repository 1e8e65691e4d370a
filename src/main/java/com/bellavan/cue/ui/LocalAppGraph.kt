package com.bellavan.cue.ui

import androidx.compose.runtime.staticCompositionLocalOf
import com.bellavan.cue.core.AppGraph

// A `CompositionLocal` carrying the app graph. Provide it via
// `CompositionLocalProvider` near the top of the tree.
val LocalAppGraph = staticCompositionLocalOf<AppGraph> {
    // Reading LocalAppGraph outside a provider fails at composition rather than returning a
    // default.
    error(
        "AppGraph not provided — wrap content in " +
            "CompositionLocalProvider(LocalAppGraph provides graph)",
    )
}
