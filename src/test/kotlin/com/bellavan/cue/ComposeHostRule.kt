package com.bellavan.cue

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Registers the plain ComponentActivity that `createComposeRule()` / `createAndroidComposeRule<ComponentActivity>()`
 * launch (the app's manifest doesn't declare it). Use it as the outer rule: `@get:Rule(order = 0)`.
 */
class ComposeHostRule : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
