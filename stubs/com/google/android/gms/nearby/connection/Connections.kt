// Stand-in for Nearby Connections: each client is a device on its process's (application's) medium.
package com.google.android.gms.nearby.connection

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object ConnectionsStatusCodes {
    const val STATUS_OK = 0
    const val STATUS_CONNECTION_REJECTED = 8004
    const val STATUS_ENDPOINT_UNKNOWN = 8011
}

enum class Strategy { P2P_STAR }

class AdvertisingOptions(strategy: Strategy)

class DiscoveryOptions(strategy: Strategy)

/**
 * Only byte payloads exist here. Play services also has file and stream payloads, for which
 * asBytes gives null.
 */
class Payload private constructor(private val bytes: ByteArray) {
    fun asBytes() = bytes

    companion object { fun fromBytes(bytes: ByteArray) = Payload(bytes) }
}

class ConnectionInfo(val endpointName: String, val isIncomingConnection: Boolean)

class DiscoveredEndpointInfo(val endpointName: String)

class ConnectionResolution(val status: Status)

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, resolution: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

class PayloadTransferUpdate

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

class ConnectionsClient internal constructor(process: Context) {
    private val id = "${++count}"
    private val devices = media.getOrPut(process) { ArrayList() }.apply { add(this@ConnectionsClient) }
    private var advertising: Triple<String, String, ConnectionLifecycleCallback>? = null
    private var discovery: Pair<String, EndpointDiscoveryCallback>? = null
    private val links = HashMap<String, ConnectionLifecycleCallback>()
    private val accepted = HashMap<String, PayloadCallback>()

    /**
     * Play services returns a Task from these calls and delivers callbacks later. This stub
     * returns nothing, runs the found and connection callbacks inside the call, and ignores the
     * options.
     */
    fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions) {
        advertising = Triple(name, serviceId, callback)
        devices.forEach { it.find(this) }
    }

    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions) {
        discovery = serviceId to callback
        devices.forEach { find(it) }
    }

    fun stopAdvertising() { advertising = null }

    fun stopDiscovery() { discovery = null }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
        val peer = devices.find { it.id == endpointId }
        val (peerName, _, peerCallback) = peer?.advertising
                ?: return Tasks.forException(ApiException(Status(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)))
        links[endpointId] = callback
        peer.links[id] = peerCallback
        callback.onConnectionInitiated(endpointId, ConnectionInfo(peerName, false))
        peerCallback.onConnectionInitiated(id, ConnectionInfo(name, true))
        return Tasks.forResult(null)
    }

    /**
     * Play services returns a Task from acceptConnection and rejectConnection. This stub returns
     * nothing and ignores unknown ids.
     */
    fun acceptConnection(endpointId: String, callback: PayloadCallback) {
        if (endpointId !in links) return
        accepted[endpointId] = callback
        if (id in peer(endpointId).accepted) resolve(endpointId, ConnectionsStatusCodes.STATUS_OK)
    }

    fun rejectConnection(endpointId: String) {
        if (endpointId in links) resolve(endpointId, ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED)
    }

    fun sendPayload(endpointId: String, payload: Payload) {
        if (endpointId in accepted) peer(endpointId).accepted[id]?.onPayloadReceived(id, payload)
    }

    fun disconnectFromEndpoint(endpointId: String) {
        if (endpointId in links) forget(endpointId).onDisconnected(id)
    }

    fun stopAllEndpoints() = links.keys.toList().forEach(::disconnectFromEndpoint)

    private fun find(peer: ConnectionsClient) {
        val (serviceId, callback) = discovery ?: return
        val (name, peerServiceId) = peer.advertising ?: return
        if (peer !== this && peerServiceId == serviceId) callback.onEndpointFound(peer.id, DiscoveredEndpointInfo(name))
    }

    private fun resolve(endpointId: String, code: Int) {
        val mine = links.getValue(endpointId)
        val theirs = if (code == ConnectionsStatusCodes.STATUS_OK) peer(endpointId).links.getValue(id) else forget(endpointId)
        mine.onConnectionResult(endpointId, ConnectionResolution(Status(code)))
        theirs.onConnectionResult(id, ConnectionResolution(Status(code)))
    }

    private fun forget(endpointId: String): ConnectionLifecycleCallback {
        val peer = peer(endpointId)
        links.remove(endpointId)
        accepted.remove(endpointId)
        peer.accepted.remove(id)
        return peer.links.remove(id)!!
    }

    private fun peer(endpointId: String) = devices.first { it.id == endpointId }

    private companion object {
        var count = 0
        val media = HashMap<Context, ArrayList<ConnectionsClient>>()
    }
}
