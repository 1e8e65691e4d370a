package com.bellavan.cue.core

/**
 * Incremental Server-Sent Events parser. Feed raw byte chunks as they arrive; get back complete
 * frames. Lines are `name:value` (one optional leading space stripped), lines starting with `:`
 * are comments, `data:` may repeat and joins with `\n`, `event:` sets the event name, a blank line
 * dispatches the frame and resets, CRLF is treated like LF. Bytes are buffered until a newline, so
 * multi-byte UTF-8 characters split across chunks decode correctly.
 */
class SSEParser {
    private var buffer = ByteArray(0)
    private val dataLines = mutableListOf<String>()
    private var event: String? = null

    /** Append a chunk; returns every frame completed by it (possibly none). */
    fun feed(chunk: ByteArray): List<SSEFrame> {
        buffer += chunk
        val frames = mutableListOf<SSEFrame>()
        var idx = buffer.indexOf(LF)
        while (idx >= 0) {
            var end = idx
            // Only a CR directly before LF is dropped; a lone CR stays in the line.
            if (end > 0 && buffer[end - 1] == CR) end -= 1
            // No UTF-8 multi-byte sequence contains the LF byte, so decoding whole lines never
            // splits a character.
            val line = String(buffer.copyOfRange(0, end), Charsets.UTF_8)
            buffer = buffer.copyOfRange(idx + 1, buffer.size)
            process(line, frames)
            idx = buffer.indexOf(LF)
        }
        return frames
    }

    private fun process(line: String, frames: MutableList<SSEFrame>) {
        if (line.isEmpty()) {
            // A blank line with no data lines emits nothing, but still drops a pending event name.
            if (dataLines.isNotEmpty()) frames += SSEFrame(event, dataLines.joinToString("\n"))
            dataLines.clear(); event = null
            return
        }
        if (line.startsWith(":")) return // comment line
        val colon = line.indexOf(':')
        var field = line
        var value = ""
        // A bare field name such as data counts as that field with an empty value.
        if (colon >= 0) {
            field = line.substring(0, colon)
            value = line.substring(colon + 1)
            if (value.startsWith(" ")) value = value.substring(1)
        }
        when (field) {
            "event" -> event = value
            "data"  -> dataLines += value
            else    -> Unit // other fields ignored
        }
    }

    private companion object {
        const val CR: Byte = '\r'.code.toByte()
        const val LF: Byte = '\n'.code.toByte()
    }
}
