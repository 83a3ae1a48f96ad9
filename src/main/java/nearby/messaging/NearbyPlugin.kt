/*
 * Bridges a Flutter method channel named near_plugin to a NearbyClient. Dart calls arrive in
 * onMethodCall and become discovery, advertising, connection and send operations, while Rx
 * subscriptions opened in init push endpoint updates and received messages back to Dart through
 * channel.invokeMethod. The shared endpoints list is the lookup table for calls that carry an id;
 * the connection, discovery and advertising streams fill it, and only clearState empties it. mode
 * is fixed at construction and decides whether payloads move as Base64-encoded strings or raw
 * bytes, in both directions.
 */
package nearby.messaging

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.Strategy
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.reactivex.disposables.Disposable

class NearbyPlugin(
        private val context: FlutterActivity,
        private val strategy: Strategy,
        val mode: Mode
) : MethodChannel.MethodCallHandler {
    companion object {
        /**
         * Request code passed to requestPermissions in checkPermissions.
         */
        private var permissionRequestCode = 123
        @JvmStatic
        fun registerWith(r: PluginRegistry.Registrar) {
            val ch = MethodChannel(r.messenger(), "near_plugin")
            // Registration always uses P2P_STAR and STRING mode; the cast throws unless the
            // activity is a FlutterActivity.
            ch.setMethodCallHandler(NearbyPlugin(r.activity() as FlutterActivity, Strategy.P2P_STAR, Mode.STRING))
        }
    }

    private val nearby: NearbyClient = NearbyClient(context)
    private var discoverySubscription: Disposable? = null
    private var advertisingSubscription: Disposable? = null
    private var connectionSubscription: Disposable? = null
    private var endpointSubscription: Disposable? = null

    val endpoints = ArrayList<Endpoint>()
    /**
     * A second channel with the same name, on the activity's view, carries every call this class
     * sends to Dart.
     */
    val channel = MethodChannel(context.flutterView, "near_plugin")

    init {
        // Each item from connections() is appended with no duplicate check, so an endpoint can
        // appear more than once; the id lookups below take the first match.
        connectionSubscription = nearby.connections().subscribe { endpoints.add(it) }
        endpointSubscription = nearby.endpointUpdates().subscribe {
            channel.invokeMethod("endpoint", listOf(it.id, it.name))
        }
        // This subscription is not kept in a field, so clearState and resetNearby leave message
        // forwarding running.
        nearby.messages().subscribe {
            // Dart receives [endpointId, body]. In STRING mode "hi" sent through
            // Message.encodePayload arrives as the bytes of "aGk=" and is decoded back to "hi",
            // while BYTES mode passes the raw array on.
            channel.invokeMethod("message", listOf(it.endpoint.id, if (mode == Mode.STRING) Message.decodeText(it) else it.payload.asBytes()))
        }
    }

    /**
     * Only isLocationPermited and messageMode answer through result, and unknown methods get
     * notImplemented; other branches report back, if at all, through channel.invokeMethod.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "checkPermissions" -> checkPermissions()
            "isLocationPermited" -> result.success(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            "startDiscovery" -> startDiscovery()
            "startAdvertising" -> startAdvertising(call.arguments as String)
            "messageMode" -> result.success(mode.toString())
            "endpoints" -> endpoints.forEach { channel.invokeMethod("endpoint", listOf(it.id, it.name)) }
            "resetNearby" -> run {
                // resetNearby differs from stopNearby only by clearState, which empties endpoints
                // and renews the connection subscription.
                nearby.stopAll()
                clearState()
                disableBluetooth()
            }
            "stopNearby" -> run {
                nearby.stopAll()
                disableBluetooth()
            }
            "stopBluetooth" -> disableBluetooth()
            "recreate" -> context.recreate()
            "requestConnection" -> run {
                // Arguments are [endpointId, second value], and the second value goes to
                // requestConnection as a string.
                val call_ = call.arguments as List<*>
                val endpoint = endpoints.firstOrNull { it.id == call_[0].toString() }
                if (endpoint != null) {
                    nearby.requestConnection(endpoint, call_[1].toString()).subscribe {
                        // Only STATUS_ENDPOINT_UNKNOWN produces an endpointRejection; any other
                        // status code is ignored.
                        when (it.statusCode) {
                            ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN -> {
                                channel.invokeMethod("endpointRejection", listOf(endpoint.id, endpoint.name))
                            }
                        }
                    }
                } else {
                    // When no known endpoint has the id, the raw argument list is sent back as the
                    // rejection.
                    channel.invokeMethod("endpointRejection", call.arguments)
                }
            }
            "acceptConnection" -> run {
                val call_ = call.arguments as List<*>
                // Accept, close and reject build a new Endpoint from [id, name] with a fixed
                // status instead of looking it up, so they also run for ids the list does not
                // hold.
                nearby.acceptConnection(Endpoint(
                        Endpoint.Status.STATUS_REQUESTING_ME,
                        call_[0].toString(),
                        call_[1].toString()
                ))
            }
            "closeConnection" -> run {
                val call_ = call.arguments as List<*>
                nearby.closeConnection(Endpoint(
                        Endpoint.Status.STATUS_CONNECTED,
                        call_[0].toString(),
                        call_[1].toString()
                ))
            }
            "rejectConnection" -> run {
                val call_ = call.arguments as List<*>
                nearby.rejectConnection(Endpoint(
                        Endpoint.Status.STATUS_REQUESTING_ME,
                        call_[0].toString(),
                        call_[1].toString()
                ))
            }
            "sendMessage" -> if (endpoints.isNotEmpty()) when (mode) {
                Mode.STRING -> {
                    // Always targets the first endpoint in the list; nothing is sent while it is empty.
                    nearby.sendMessage(Message.createMessage(endpoints[0], call.arguments.toString()))
                }
                Mode.BYTES -> {
                    nearby.sendMessage(Message.createMessage(endpoints[0], call.arguments as ByteArray))
                }
            }
            "sendMessageToAll" -> when (mode) {
                // Unlike sendMessage, this sends without checking the endpoints list.
                Mode.STRING -> nearby.sendPayloadToAll(Message.encodePayload(call.arguments.toString()))
                Mode.BYTES -> nearby.sendPayloadToAll(Payload.fromBytes(call.arguments as ByteArray))
            }
            "sendMessageToEp" -> when (mode) {
                Mode.STRING -> {
                    // Arguments are [endpointId, body], and a message for an unknown id is dropped
                    // with no reply.
                    val call_ = call.arguments as List<*>
                    val endpoint = endpoints.firstOrNull { it.id == call_[0].toString() }
                    if (endpoint != null) {
                        nearby.sendMessage(Message.createMessage(endpoint, call_[1].toString()))
                    }
                }
                Mode.BYTES -> {
                    val call_ = call.arguments as List<*>
                    val endpoint = endpoints.firstOrNull { it.id == call_[0].toString() }
                    if (endpoint != null) {
                        nearby.sendMessage(Message.createMessage(endpoint, call_[1] as ByteArray))
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    fun disableBluetooth() {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // getDefaultAdapter returns null on devices without Bluetooth.
        mBluetoothAdapter?.disable()
    }

    private fun startDiscovery() {
        // Disposing the previous subscription first keeps repeated startDiscovery calls from
        // stacking streams.
        discoverySubscription?.dispose()
        discoverySubscription = nearby.startDiscovery(strategy)
            .subscribe {
                endpoints.add(it)
            }
    }

    private fun startAdvertising(s: String) {
        // Same pattern as discovery; s is the string argument from Dart.
        advertisingSubscription?.dispose()
        advertisingSubscription = nearby.startAdvertising(s, strategy)
            .subscribe { endpoints.add(it) }
    }

    /*
     * Disposes discovery, advertising and connection subscriptions and clears the endpoint list
     */
    fun clearState() {
        // The connection subscription is made anew; the endpoint-update one keeps forwarding to Dart.
        discoverySubscription?.dispose()
        advertisingSubscription?.dispose()
        connectionSubscription?.dispose()
        endpoints.clear()
        // Resubscribing after the clear lets new connections refill the emptied list.
        connectionSubscription = nearby.connections().subscribe { endpoints.add(it) }
    }

    private fun checkPermissions() {
        val permissionIsNotGranted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED

        // When permission is missing, a request is made and no permissionState is sent here; only
        // the already-granted case reports true.
        if (permissionIsNotGranted) {
            ActivityCompat.shouldShowRequestPermissionRationale(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            )
            ActivityCompat.requestPermissions(
                    context,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    permissionRequestCode
            )
        } else {
            channel.invokeMethod("permissionState", true)
        }
    }
}
