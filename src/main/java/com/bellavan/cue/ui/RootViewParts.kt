package com.bellavan.cue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.bellavan.cue.ui.decks.DecksNavHost
import com.bellavan.cue.ui.signin.SignInView

/**
 * Holds the root screen content lambda used by the root view's animated screen transition.
 */
internal object RootViewParts {
    /** Shows the content for the current [Screen]. */
    val screenContentLambda: @Composable AnimatedContentScope.(Screen) -> Unit =
        { screen: Screen ->
            when (screen) {
                // A Screen value with no branch here shows no root content, so each new Screen
                // needs a matching view.
                Screen.Splash -> SplashView()
                Screen.SignIn -> SignInView()
                Screen.Main -> DecksNavHost()
            }
        }
}
