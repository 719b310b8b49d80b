import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of the channels on an engine's messenger. */
class DartSide(private val messenger: BinaryMessenger) {
    object NotImplemented
    data class Error(val code: String, val message: String?)

    val received = mutableListOf<MethodCall>()

    /** Whether the last call was answered before its send returned. */
    var answeredAtOnce = false

    fun listen(channel: String) = messenger.setDartHandler(channel) { received += it }

    /** Sends a call and returns its answer: the value, an [Error] or [NotImplemented]. */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        var answered = false
        messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result; answered = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = Error(errorCode, errorMessage); answered = true }
            override fun notImplemented() { answer = NotImplemented; answered = true }
        })
        answeredAtOnce = answered
        // An answer posted to the main thread arrives as its looper runs.
        val deadline = System.currentTimeMillis() + 10_000
        while (!answered && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(1)
        }
        return answer
    }
}
