package app.stream

import java.io.Closeable
import okio.FileSystem
import okio.Path

/**
 * Holds the file system, the path and the serializer of one file until it is closed.
 */
open class FileScope<T>(
    private val fileSystem: FileSystem,
    private val path: Path,
    private val serializer: ValueSerializer<T>
) : Closeable {
    @Volatile
    private var closed = false

    fun fileSystem(): FileSystem = fileSystem

    fun path(): Path = path

    fun serializer(): ValueSerializer<T> = serializer

    /** Throws once the scope has been closed. */
    protected fun ensureOpen() {
        check(!closed) { "FileScope for $path is closed" }
    }

    override fun close() {
        closed = true
    }
}
