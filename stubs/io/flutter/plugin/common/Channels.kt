// Stand-in for Flutter's channels, no codec: handlers and calls stay in the FlutterView.
package io.flutter.plugin.common

import android.app.Activity
import io.flutter.view.FlutterView

interface BinaryMessenger

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(messenger: BinaryMessenger, private val name: String) {
    private val view = messenger as FlutterView

    interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = view.handlers.put(name, handler)

    /**
     * Flutter sends the call to Dart, but this stub only appends it to callsOnDart.
     */
    fun invokeMethod(method: String, arguments: Any?) = view.callsOnDart.add(MethodCall(method, arguments))
}

interface PluginRegistry {
    interface Registrar {
        fun activity(): Activity
        fun messenger(): BinaryMessenger
    }
}
