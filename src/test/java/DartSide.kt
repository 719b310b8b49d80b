import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Plays the Dart side of the channels on an engine's messenger. */
class DartSide(private val messenger: BinaryMessenger) {
    object NotImplemented
    data class Error(val code: String, val message: String?)

    val received = mutableListOf<MethodCall>()

    fun listen(channel: String) = messenger.setDartHandler(channel) { received += it }

    /** Sends a call and returns its answer: the value, an [Error] or [NotImplemented]. */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = Error(errorCode, errorMessage) }
            override fun notImplemented() { answer = NotImplemented }
        })
        return answer
    }
}
