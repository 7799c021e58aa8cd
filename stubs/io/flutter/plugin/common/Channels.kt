/*
 * Stand-in for the Flutter engine's platform channels (not served anywhere). Messages pass in
 * memory as plain values, with no codec. The messenger also plays the Flutter side: call() a
 * channel's method, listen() on an event channel, and read in `sent` what the app sent to Flutter.
 */
package io.flutter.plugin.common

import android.content.Intent

class BinaryMessenger {
    /** One message from the app to Flutter: a method call, or an event when method is null. */
    data class Message(val channel: String, val method: String?, val value: Any?)

    /** The answer that a method call got; kind stays null until the handler answers. */
    class Reply : MethodChannel.Result {
        var kind: String? = null
        var value: Any? = null
        override fun success(result: Any?) { kind = "success"; value = result }
        /**
         * errorDetails is dropped here, while Flutter passes it to Dart along with the code and
         * message.
         */
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { kind = "error"; value = "$errorCode: $errorMessage" }
        override fun notImplemented() { kind = "notImplemented" }
    }

    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streams = HashMap<String, EventChannel.StreamHandler>()
    val sent = mutableListOf<Message>()
    var onSent: ((Message) -> Unit)? = null

    internal fun send(message: Message) {
        sent += message
        onSent?.invoke(message)
    }

    fun hasChannel(name: String) = name in handlers || name in streams

    fun call(channel: String, method: String, arguments: Any?): Reply {
        val reply = Reply()
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
        return reply
    }

    fun listen(channel: String) {
        streams[channel]?.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) = send(Message(channel, null, event))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                send(Message(channel, null, "error $errorCode: $errorMessage"))
            // Ending the stream records nothing here, whereas Flutter would close the stream on
            // the Dart side.
            override fun endOfStream() {}
        })
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(BinaryMessenger.Message(name, method, arguments))
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streams.remove(name) else messenger.streams[name] = handler
    }
}

interface PluginRegistry {
    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }

    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}

/**
 * This has no encode or decode methods, unlike Flutter's MessageCodec.
 */
interface MessageCodec<T>

class StandardMessageCodec : MessageCodec<Any?> {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
