package app.stream

import okio.FileSystem
import okio.Path
import okio.buffer

import app.store.DataWriter

/**
 * Writes a value to the scope's file: opens a read-write handle, serializes into a
 * buffered sink over it and flushes the handle before both are closed.
 **/
class StreamPipe<T>(fileSystem: FileSystem,
    path: Path,
    serializer: ValueSerializer<T>
): FileScope<T>(fileSystem, path, serializer), DataWriter<T> {
    override suspend fun process(value: T) {
        // Runs before the handle is opened, so a scope that ensureOpen rejects never opens a file.
        ensureOpen()
        val handle = fileSystem().openReadWrite(path())
        // Nested use closes the sink first and then the handle it wraps.
        handle.use {
            handle.resize(0L)
            val sink = handle.sink().buffer()
            sink.use {
                serializer().writeTo(value, it)
                handle.flush()
            }
        }
    }

}
