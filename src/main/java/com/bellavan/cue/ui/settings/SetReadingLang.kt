/*
 * Forwards a reading-language tag unchanged to PrefsStore's suspending setter.
 */
package com.bellavan.cue.ui.settings

import com.bellavan.cue.core.PrefsStore

suspend fun setReadingLang(prefs: PrefsStore, tag: String) = prefs.setReadingLang(tag)
