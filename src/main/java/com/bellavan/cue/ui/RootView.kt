/*
 * Hosts the app's root screen: it exposes the graph through LocalAppGraph, collects the session
 * state, maps it to a Screen and animates between screens. Side effects run beside this: bootstrap
 * once, a room origin refresh on each signed-in state, and a caption catalogue refresh on every
 * ON_START from a lifecycle observer.
 */
package com.bellavan.cue.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.CueSession
import com.bellavan.cue.ui.theme.CueColors
import kotlinx.coroutines.launch

/**
 * Shared by the fade and slide tweens so entering and exiting content finish together.
 */
private const val TRANSITION_MILLIS = 350

@Composable
fun RootView(graph: AppGraph, modifier: Modifier = Modifier) {
    CompositionLocalProvider(LocalAppGraph provides graph) {
        // Start the session bootstrap once when the root enters composition.
        val state = graph.session.state.collectAsState()
        // Keyed on Unit, so recomposition never relaunches it; it is cancelled if RootView leaves
        // composition.
        LaunchedEffect(Unit) { graph.session.bootstrap() }

        // On every signed-in transition, re-resolve the room origin.
        LaunchedEffect(state.value) {
            // Restarts whenever the state value changes, cancelling any refresh still running;
            // non-SignedIn states do nothing.
            if (state.value is CueSession.State.SignedIn) graph.refreshRoomOrigin()
        }

        // Refresh the caption catalogue whenever the lifecycle reaches ON_START.
        val lifecycleOwner = LocalLifecycleOwner.current
        // The observer callback is not a coroutine, so its launches use this scope, which is
        // cancelled when RootView leaves composition.
        val scope = rememberCoroutineScope()
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) {
                    scope.launch { graph.refreshCaptionCatalogueIfStale() }
                }
            }
            // A newly added observer receives catch-up events, so an owner that has already
            // started delivers ON_START at once.
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        val currentState = state.value
        // Exhaustive without else, so a new session state needs its own branch here.
        val screen = when (currentState) {
            is CueSession.State.Loading -> Screen.Splash
            is CueSession.State.SignedOut -> Screen.SignIn
            is CueSession.State.SignedIn -> Screen.Main
        }

        // Transitions run only when the Screen changes, so state changes that map to the same
        // screen do not animate.
        androidx.compose.animation.AnimatedContent(
            targetState = screen,
            modifier = modifier
                .fillMaxSize()
                .background(CueColors.house_0d7),
            transitionSpec = {
                val spec = tween<Float>(TRANSITION_MILLIS, easing = FastOutSlowInEasing)
                if (targetState == Screen.Main) {
                    // Entering Main slides up from one full height below, e.g. content 800 px tall
                    // starts at offset 800, while the old screen fades out.
                    fadeIn(spec) + slideInVertically(
                        initialOffsetY = { it },
                        animationSpec = tween(TRANSITION_MILLIS, easing = FastOutSlowInEasing),
                    ) togetherWith fadeOut(spec)
                } else {
                    fadeIn(spec) togetherWith fadeOut(spec)
                }
            },
            label = "root",
            content = RootViewParts.screenContentLambda,
        )
    }
}
