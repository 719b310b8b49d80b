/*
 * Tests StreamPipe on a temporary folder, with a serializer that writes price= followed by the
 * value and a newline.
 */
package app.stream

import kotlinx.coroutines.runBlocking
import okio.BufferedSink
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StreamPipeTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val serializer = object : ValueSerializer<Int> {
        override fun writeTo(value: Int, sink: BufferedSink) {
            sink.writeUtf8("price=$value\n")
        }
    }

    @Test
    fun writesTheSerializedValueToItsFile() = runBlocking {
        val path = folder.root.toOkioPath() / "price.txt"
        val pipe = StreamPipe(FileSystem.SYSTEM, path, serializer)
        pipe.process(64000)
        pipe.process(42)
        // After 64000 and then 42, the file holds only price=42, so each process call leaves just
        // its own value.
        assertEquals("price=42\n", FileSystem.SYSTEM.read(path) { readUtf8() })
    }

    @Test
    fun closedPipeThrowsAndOpensNoFile() {
        val path = folder.root.toOkioPath() / "closed.txt"
        val pipe = StreamPipe(FileSystem.SYSTEM, path, serializer)
        pipe.close()
        // runBlocking inside the lambda lets the exception from the suspend call reach
        // assertThrows.
        assertThrows(IllegalStateException::class.java) { runBlocking { pipe.process(1) } }
        // The closed check runs before any file is opened, so no file is created.
        assertFalse(FileSystem.SYSTEM.exists(path))
    }
}
