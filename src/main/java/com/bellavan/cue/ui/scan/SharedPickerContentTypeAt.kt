/*
 * Returns contentType of the item found at the given index in items.
 */
package com.bellavan.cue.ui.scan

private class SharedPickerContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
