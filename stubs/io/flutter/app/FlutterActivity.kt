// Stand-in for Flutter's v1 FlutterActivity: an Activity whose flutterView is the messenger.
package io.flutter.app

import android.app.Activity
import io.flutter.view.FlutterView

open class FlutterActivity : Activity() {
    val flutterView by lazy { FlutterView(this) }
}
