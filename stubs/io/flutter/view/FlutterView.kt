// Stand-in for Flutter's v1 FlutterView: it keeps each channel's handler and the calls on Dart.
package io.flutter.view

import android.content.Context
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterView(context: Context) : View(context), BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    val callsOnDart = ArrayList<MethodCall>()
}
