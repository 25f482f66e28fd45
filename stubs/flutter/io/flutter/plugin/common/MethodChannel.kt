// Stand-in for Flutter's method channels: the messenger keeps the handler set for each channel name
// and hands it each call that the Dart side sends on that name, with the Result to answer.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** Delivers a call from the Dart side. A channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Passes the MethodCall and Result straight through. Flutter's messenger carries encoded
        // bytes with a reply callback, which the channel decodes.
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setMethodCallHandler(name, handler)
}

class MethodCall(val method: String, val arguments: Map<String, Any?>? = null) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}
