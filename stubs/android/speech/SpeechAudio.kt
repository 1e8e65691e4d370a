// Stand-in for the Azure Speech SDK's audio input classes (see Speech.kt): a push stream that hands
// each written chunk to the recognizer reading it.
package com.microsoft.cognitiveservices.speech.audio

class AudioStreamFormat private constructor(val samplesPerSecond: Int, val bitsPerSample: Int, val channels: Int) {
    companion object {
        @JvmStatic fun getWaveFormatPCM(samplesPerSecond: Int, bitsPerSample: Int, channels: Int) =
            AudioStreamFormat(samplesPerSecond, bitsPerSample, channels)
    }
}

open class AudioInputStream internal constructor(val format: AudioStreamFormat) : AutoCloseable {
    override fun close() = Unit

    companion object {
        @JvmStatic fun createPushStream(format: AudioStreamFormat) = PushAudioInputStream(format)
    }
}

class PushAudioInputStream internal constructor(format: AudioStreamFormat) : AudioInputStream(format) {
    /** The recognizer reading this stream; set when it is built on it. */
    @Volatile var reader: ((ByteArray) -> Unit)? = null
    @Volatile var closed = false
        private set

    fun write(data: ByteArray) {
        if (!closed) reader?.invoke(data)
    }

    override fun close() { closed = true }
}

class AudioConfig private constructor(val stream: PushAudioInputStream) : AutoCloseable {
    override fun close() = Unit

    companion object {
        @JvmStatic fun fromStreamInput(stream: PushAudioInputStream) = AudioConfig(stream)
    }
}
