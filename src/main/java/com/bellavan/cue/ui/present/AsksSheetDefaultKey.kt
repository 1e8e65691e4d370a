/*
 * Key function that ignores its item and always returns null.
 */
package com.bellavan.cue.ui.present

object AsksSheetDefaultKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
