package com.bellavan.cue.ui

/** The root screens [RootView] switches between, one per session state. */
internal enum class Screen { Splash, SignIn, Main }
