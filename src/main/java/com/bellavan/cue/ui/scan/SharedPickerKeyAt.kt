/*
 * Returns the key of the item at the given index in items.
 */
package com.bellavan.cue.ui.scan

private class SharedPickerKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
