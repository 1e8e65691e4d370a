/*
 * Forwards a spoken-language tag unchanged to PrefsStore's suspending setter.
 */
package com.bellavan.cue.ui.settings

import com.bellavan.cue.core.PrefsStore

suspend fun setSpokenLang(prefs: PrefsStore, tag: String) = prefs.setSpokenLang(tag)
