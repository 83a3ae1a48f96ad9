/*
 * Turns the Nearby Connections callbacks into Rx streams. The lifecycle and discovery callbacks
 * push found, requesting and connected endpoints into the updates subject, push every connection
 * outcome into results, and push incoming payloads into received. Endpoint names go into names
 * when a connection is initiated, and endpoint() reads them back. The connected set is filled when
 * a connection succeeds and is the list of targets for sendPayloadToAll. The subjects are hot, so
 * a subscriber only sees events emitted after it subscribes.
 */
package nearby.messaging

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.*
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import java.util.Date
import nearby.messaging.Endpoint.Status.*

/** Rx face of the Nearby Connections client, under the app's package name as service id. */
class NearbyClient(private val context: Context) {
    private val client = Nearby.getConnectionsClient(context)
    private val updates = PublishSubject.create<Endpoint>()
    private val results = PublishSubject.create<Pair<String, Status>>()
    private val received = PublishSubject.create<Message>()
    private val names = HashMap<String, String>()
    private val connected = HashSet<String>()

    private val lifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            names[endpointId] = info.endpointName
            // An outgoing request is accepted at once, so the link completes as soon as the
            // advertiser accepts. An incoming one is sent out as STATUS_REQUESTING_ME for the app
            // to accept or reject.
            if (!info.isIncomingConnection) client.acceptConnection(endpointId, payloads)
            else updates.onNext(endpoint(STATUS_REQUESTING_ME, endpointId))
        }

        override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
            if (resolution.status.isSuccess) {
                connected.add(endpointId)
                updates.onNext(endpoint(STATUS_CONNECTED, endpointId))
            }
            // Failures also go to results, and that is how a rejected requestConnection completes.
            results.onNext(endpointId to resolution.status)
        }

        override fun onDisconnected(endpointId: String) {
            connected.remove(endpointId)
        }
    }

    private val discovery = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            updates.onNext(Endpoint(STATUS_FOUND, endpointId, info.endpointName))
        }

        override fun onEndpointLost(endpointId: String) {}
    }

    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            received.onNext(Message(endpoint(STATUS_CONNECTED, endpointId), payload, Date().time))
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }

    // getValue throws for an id that never went through onConnectionInitiated, so payload and
    // result events need that step first.
    private fun endpoint(status: Endpoint.Status, id: String) = Endpoint(status, id, names.getValue(id))

    fun connections(): Observable<Endpoint> = updates.filter { it.status == STATUS_CONNECTED }

    fun endpointUpdates(): Observable<Endpoint> = updates

    fun messages(): Observable<Message> = received

    fun startDiscovery(strategy: Strategy) = startOn(STATUS_FOUND) {
        client.startDiscovery(context.packageName, discovery, DiscoveryOptions(strategy))
    }

    fun startAdvertising(name: String, strategy: Strategy) = startOn(STATUS_REQUESTING_ME) {
        client.startAdvertising(name, context.packageName, lifecycle, AdvertisingOptions(strategy))
    }

    // The subscription is made before start() runs, so endpoints reported while starting are not
    // missed. Disposing the subscription unsubscribes but leaves advertising or discovery running.
    private fun startOn(status: Endpoint.Status, start: () -> Unit): Observable<Endpoint> = Observable.create {
        it.setDisposable(updates.filter { endpoint -> endpoint.status == status }.subscribe(it::onNext))
        start()
    }

    // Emits the first result whose id matches this endpoint. If the request task fails, the
    // exception's status is emitted instead.
    fun requestConnection(endpoint: Endpoint, name: String): Single<Status> = Single.create { emitter ->
        emitter.setDisposable(results.filter { it.first == endpoint.id }.subscribe { emitter.onSuccess(it.second) })
        client.requestConnection(name, endpoint.id, lifecycle)
                .addOnFailureListener { emitter.onSuccess((it as ApiException).status) }
    }

    fun acceptConnection(endpoint: Endpoint) = client.acceptConnection(endpoint.id, payloads)

    fun rejectConnection(endpoint: Endpoint) = client.rejectConnection(endpoint.id)

    // Removing the id here keeps sendPayloadToAll from reaching a closed endpoint.
    fun closeConnection(endpoint: Endpoint) {
        client.disconnectFromEndpoint(endpoint.id)
        connected.remove(endpoint.id)
    }

    fun sendMessage(message: Message) = client.sendPayload(message.endpoint.id, message.payload)

    fun sendPayloadToAll(payload: Payload) = connected.forEach { client.sendPayload(it, payload) }

    // Names are kept, while connected is emptied, so broadcasts reach no one until new connections
    // succeed.
    fun stopAll() {
        client.stopAdvertising()
        client.stopDiscovery()
        client.stopAllEndpoints()
        connected.clear()
    }
}
