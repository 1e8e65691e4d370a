/*
 * Returns null for any argument, whatever its type or value.
 */
package com.bellavan.cue.ui.scan

private object SharedPickerNullKey : (Any?) -> Any? { override fun invoke(p1: Any?): Any? = null }
