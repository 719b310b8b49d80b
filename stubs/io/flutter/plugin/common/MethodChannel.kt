// Stand-in for the Flutter embedding's method channels: the host that loads this code is not part
// of this project. Objects pass as they are, with no codec.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

/**
 * The Dart side's end of every channel: [send] delivers a call to the handler that native code set
 * and hands back its reply; calls that native code invokes reach the handler set by [setDartHandler],
 * and wait for it while none is set, as the Dart side's channel buffers hold them.
 */
class BinaryMessenger {
    private val nativeHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = mutableMapOf<String, (MethodCall) -> Unit>()
    private val buffered = mutableMapOf<String, MutableList<MethodCall>>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) nativeHandlers.remove(channel) else nativeHandlers[channel] = handler
    }

    /** A channel with no native handler answers notImplemented, as a missing plugin does. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        nativeHandlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }

    fun setDartHandler(channel: String, handler: ((MethodCall) -> Unit)?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
        buffered.remove(channel)?.forEach { deliverToDart(channel, it) }
    }

    fun deliverToDart(channel: String, call: MethodCall) {
        dartHandlers[channel]?.invoke(call) ?: buffered.getOrPut(channel) { mutableListOf() }.add(call)
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.deliverToDart(name, MethodCall(method, arguments))
}
