/*
 * Robolectric tests drive NearbyPlugin through the stub FlutterView. dart() calls the registered
 * handler as Dart would, and received() reads back the calls the plugin made on Dart. Each
 * startDevice() builds a new activity, and the devices in a test find and connect to each other
 * through the stub Nearby medium. connect() runs the advertise, discover, request and accept
 * sequence that three of the tests need first.
 */
package nearby.messaging

import android.bluetooth.BluetoothAdapter
import android.os.Looper.getMainLooper
import com.google.android.gms.nearby.connection.Strategy
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.*
import io.flutter.view.FlutterView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/**
 * BYTES mode puts the plugin straight into the handler map with P2P_STAR. STRING mode goes through
 * registerWith, with a Registrar that returns the activity and its view as the messenger.
 */
fun startDevice(mode: Mode = Mode.STRING): FlutterView {
    val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
    if (mode == Mode.BYTES) activity.flutterView.handlers["near_plugin"] = NearbyPlugin(activity, Strategy.P2P_STAR, mode)
    else NearbyPlugin.registerWith(object : PluginRegistry.Registrar {
        override fun activity() = activity
        override fun messenger() = activity.flutterView
    })
    return activity.flutterView
}

/**
 * The reply is whatever the handler passed to success, and notImplemented stores the Result object
 * itself. A reply given after onMethodCall returns is not seen.
 */
fun FlutterView.dart(method: String, arguments: Any? = null): Any? {
    var reply: Any? = null
    handlers["near_plugin"]!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun notImplemented() { reply = this }
    })
    return reply
}

/**
 * Gives the arguments of each call the plugin made on Dart under that method name, in order.
 */
fun FlutterView.received(method: String) = callsOnDart.filter { it.method == method }.map { it.arguments as List<*> }

/**
 * The requester asks for the endpoint it found last, under the name bob. The advertiser then
 * accepts using the arguments of the last endpoint call it received.
 */
fun connect(advertiser: FlutterView, requester: FlutterView) {
    advertiser.dart("startAdvertising", "alice")
    requester.dart("startDiscovery")
    requester.dart("requestConnection", listOf(requester.received("endpoint").last()[0], "bob"))
    advertiser.dart("acceptConnection", advertiser.received("endpoint").last())
}

@RunWith(RobolectricTestRunner::class)
class NearbyPluginTest {
    /** The example (see README). */
    @Test
    fun exchange() {
        val (alice, bob) = List(2) { startDevice() }
        connect(alice, bob)
        // The first endpoint call on each side carries the other device's id. Bob's names alice
        // and alice's names bob.
        val (aliceId, bobId) = listOf(bob, alice).map { it.received("endpoint")[0][0] }
        bob.dart("sendMessage", "héllo ✓")
        alice.dart("sendMessageToAll", "hi bob")
        alice.dart("sendMessageToEp", listOf(bobId, "one"))
        // No connection has this id, and the assertion below shows nothing from it reaches bob.
        alice.dart("sendMessageToEp", listOf("unknown", "none"))
        for ((name, view) in mapOf("alice" to alice, "bob" to bob))
            println("$name's Dart received: " + view.callsOnDart.map { "${it.method} ${it.arguments}" })
        // After the close, neither of the next two sends is delivered, so each message list holds
        // only earlier messages.
        bob.dart("closeConnection", listOf(aliceId, "alice"))
        alice.dart("sendMessageToAll", "closed")
        bob.dart("sendMessage", "closed")
        assertEquals(listOf(listOf(bobId, "héllo ✓")), alice.received("message"))
        assertEquals(listOf(listOf(aliceId, "hi bob"), listOf(aliceId, "one")), bob.received("message"))
    }

    @Test
    fun registerWithAndPermissions() {
        val view = startDevice()
        assertEquals("STRING", view.dart("messageMode"))
        // An unknown method gets notImplemented, which dart() returns as the Result object.
        assertTrue(view.dart("unknown") is MethodChannel.Result)
        view.dart("checkPermissions")
        val request = shadowOf(view.context as FlutterActivity).lastRequestedPermission
        assertEquals(listOf(123, false), listOf(request.requestCode, view.dart("isLocationPermited")))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        view.dart("checkPermissions")
        // single() also shows that the first, denied check made no call on Dart.
        assertEquals(listOf(true, true), listOf(view.callsOnDart.single().arguments, view.dart("isLocationPermited")))
    }

    @Test
    fun failedConnections() {
        val (alice, bob) = List(2) { startDevice() }
        // No device has this id, so the request fails and is reported under endpointRejection with
        // the arguments given.
        bob.dart("requestConnection", listOf("unknown", "bob"))
        alice.dart("startAdvertising", "alice")
        bob.dart("startDiscovery")
        val found = bob.received("endpoint")[0]
        bob.dart("requestConnection", found)
        alice.dart("rejectConnection", alice.received("endpoint")[0])
        // Accepting after a rejection changes nothing, so bob's endpoint calls stay at the one
        // found.
        alice.dart("acceptConnection", alice.received("endpoint")[0])
        assertEquals(listOf(found), bob.received("endpoint"))
        alice.dart("stopNearby")
        bob.dart("requestConnection", found)
        // Alice no longer advertises, so the repeat request fails. Idling the main looper lets the
        // failure listener run before the check.
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(listOf("unknown", "bob"), found), bob.received("endpointRejection"))
    }

    @Test
    fun bytesMode() {
        val (alice, bob) = List(2) { startDevice(Mode.BYTES) }
        connect(alice, bob)
        bob.dart("sendMessage", byteArrayOf(1, 2, 3))
        // In BYTES mode the bytes arrive unchanged as the message's second argument.
        assertArrayEquals(byteArrayOf(1, 2, 3), alice.received("message").single()[1] as ByteArray)
    }

    @Test
    fun stopResetAndRecreate() {
        val (alice, bob) = List(2) { startDevice() }
        val adapter = BluetoothAdapter.getDefaultAdapter()
        adapter.enable()
        alice.dart("stopBluetooth")
        assertFalse(adapter.isEnabled)
        connect(alice, bob)
        alice.dart("stopNearby")
        bob.dart("sendMessage", "stopped")
        alice.dart("endpoints")
        bob.dart("resetNearby")
        bob.dart("endpoints")
        // After stopNearby, bob's message never reaches alice.
        assertTrue(alice.received("message").isEmpty())
        assertEquals(listOf(4, 2), listOf(alice, bob).map { it.received("endpoint").size })
        alice.dart("recreate")
        // The main looper is idled before checking that the activity was destroyed.
        shadowOf(getMainLooper()).idle()
        assertTrue((alice.context as FlutterActivity).isDestroyed)
    }
}
