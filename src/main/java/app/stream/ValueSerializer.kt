package app.stream

import okio.BufferedSink

/**
 * Writes one value onto a sink; the scope's owner hands in the implementation.
 */
interface ValueSerializer<T> {
    fun writeTo(value: T, sink: BufferedSink)
}
