/*
 * Stand-in for Nearby Connections (com.google.android.gms:play-services-nearby), a device radio that no
 * registry serves: an in-process medium, with only the members the app calls. Every ConnectionsClient
 * is one device (endpoint) on it. A client that discovers a service finds every other client that
 * advertises it, and loses it when that one stops advertising. requestConnection() gives both sides
 * onConnectionInitiated; once both have called acceptConnection(), both get onConnectionResult with
 * a success status, and then exchange BYTES payloads. stopAllEndpoints() ends the client's
 * connections and the other side gets onDisconnected. Strategies make no difference here. Tasks come
 * back already complete; callbacks are posted to the main looper, and are dropped when what they
 * tell of has ended before they run.
 */
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.atomic.AtomicInteger

/** What every client sees: who advertises, who discovers, and the connections between them. */
private object Medium {
    val nextId = AtomicInteger()
    val advertisers = HashMap<ConnectionsClient, Advertising>()
    val discoverers = HashMap<ConnectionsClient, Discovery>()
    val connections = mutableListOf<Connection>()

    class Advertising(val name: String, val serviceId: String, val lifecycle: ConnectionLifecycleCallback)
    class Discovery(val serviceId: String, val callback: EndpointDiscoveryCallback)
    class Side(val client: ConnectionsClient, val lifecycle: ConnectionLifecycleCallback) {
        var payloads: PayloadCallback? = null
    }

    class Connection(val a: Side, val b: Side) {
        var established = false
        fun has(client: ConnectionsClient) = a.client === client || b.client === client
        fun side(client: ConnectionsClient) = if (a.client === client) a else b
        fun other(client: ConnectionsClient) = if (a.client === client) b else a
    }

    /** Runs [block] on the main looper if [stillTrue] holds then. */
    fun post(stillTrue: () -> Boolean, block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { if (synchronized(Medium) { stillTrue() }) block() }
    }
}

class ConnectionsClient internal constructor() {
    private val endpointId = "%04X".format(Medium.nextId.incrementAndGet())

    fun startAdvertising(
        name: String,
        serviceId: String,
        callback: ConnectionLifecycleCallback,
        options: AdvertisingOptions
    ): Task<Void> = synchronized(Medium) {
        Medium.advertisers[this] = Medium.Advertising(name, serviceId, callback)
        for ((other, discovery) in Medium.discoverers) {
            if (other === this || discovery.serviceId != serviceId) continue
            Medium.post({ Medium.discoverers[other] === discovery && this in Medium.advertisers }) {
                discovery.callback.onEndpointFound(endpointId, DiscoveredEndpointInfo(name))
            }
        }
        Tasks.forResult(null)
    }

    fun startDiscovery(
        serviceId: String,
        callback: EndpointDiscoveryCallback,
        options: DiscoveryOptions
    ): Task<Void> = synchronized(Medium) {
        val discovery = Medium.Discovery(serviceId, callback)
        Medium.discoverers[this] = discovery
        for ((other, advertising) in Medium.advertisers) {
            if (other === this || advertising.serviceId != serviceId) continue
            Medium.post({ Medium.discoverers[this] === discovery && Medium.advertisers[other] === advertising }) {
                callback.onEndpointFound(other.endpointId, DiscoveredEndpointInfo(advertising.name))
            }
        }
        Tasks.forResult(null)
    }

    fun stopAdvertising() {
        synchronized(Medium) {
            val advertising = Medium.advertisers.remove(this) ?: return
            for ((other, discovery) in Medium.discoverers) {
                if (other === this || discovery.serviceId != advertising.serviceId) continue
                Medium.post({ Medium.discoverers[other] === discovery }) { discovery.callback.onEndpointLost(endpointId) }
            }
        }
    }

    fun stopDiscovery() {
        synchronized(Medium) { Medium.discoverers.remove(this) }
    }

    fun stopAllEndpoints() {
        synchronized(Medium) {
            val ended = Medium.connections.filter { it.has(this) }
            Medium.connections.removeAll(ended)
            for (connection in ended.filter { it.established }) {
                val other = connection.other(this)
                Medium.post({ true }) { other.lifecycle.onDisconnected(endpointId) }
            }
        }
    }

    fun requestConnection(
        name: String,
        endpointId: String,
        callback: ConnectionLifecycleCallback
    ): Task<Void> = synchronized(Medium) {
        val (target, advertising) = Medium.advertisers.entries.firstOrNull { it.key.endpointId == endpointId }
            ?: return failure("Endpoint $endpointId is not advertising")
        if (Medium.connections.any { it.has(this) && it.has(target) }) {
            return failure("Already connected to endpoint $endpointId")
        }
        val connection = Medium.Connection(Medium.Side(this, callback), Medium.Side(target, advertising.lifecycle))
        Medium.connections += connection
        Medium.post({ connection in Medium.connections }) {
            callback.onConnectionInitiated(endpointId, ConnectionInfo(advertising.name))
        }
        Medium.post({ connection in Medium.connections }) {
            advertising.lifecycle.onConnectionInitiated(this.endpointId, ConnectionInfo(name))
        }
        Tasks.forResult(null)
    }

    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void> = synchronized(Medium) {
        val connection = connectionTo(endpointId) ?: return failure("No connection with endpoint $endpointId")
        connection.side(this).payloads = payloadCallback
        if (!connection.established && connection.a.payloads != null && connection.b.payloads != null) {
            connection.established = true
            for (side in listOf(connection.a, connection.b)) {
                val otherId = connection.other(side.client).client.endpointId
                Medium.post({ connection in Medium.connections }) {
                    side.lifecycle.onConnectionResult(otherId, ConnectionResolution(Status(CommonStatusCodes.SUCCESS)))
                }
            }
        }
        Tasks.forResult(null)
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> = synchronized(Medium) {
        val connection = connectionTo(endpointId)?.takeIf { it.established }
            ?: return failure("Not connected to endpoint $endpointId")
        val receiver = connection.other(this).payloads!!
        Medium.post({ connection in Medium.connections }) { receiver.onPayloadReceived(this.endpointId, payload) }
        Tasks.forResult(null)
    }

    private fun connectionTo(endpointId: String) =
        Medium.connections.firstOrNull { it.has(this) && it.other(this).client.endpointId == endpointId }

    /**
     * Each refusal in this stub is an ApiException with CommonStatusCodes.ERROR and a message. The
     * real client fails with a ConnectionsStatusCodes code instead, such as
     * STATUS_ALREADY_CONNECTED_TO_ENDPOINT when a connection to that endpoint is requested a
     * second time.
     */
    private fun failure(message: String): Task<Void> =
        Tasks.forException(ApiException(Status(CommonStatusCodes.ERROR, message)))
}

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

class ConnectionInfo internal constructor(val endpointName: String)

class DiscoveredEndpointInfo internal constructor(val endpointName: String)

class ConnectionResolution internal constructor(val status: Status)

/** BYTES payloads arrive whole here, so no transfer updates are sent. */
class PayloadTransferUpdate private constructor()

class Payload private constructor(private val bytes: ByteArray) {
    val type: Int get() = Type.BYTES

    fun asBytes(): ByteArray? = bytes

    object Type {
        const val BYTES = 1
    }

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray) = Payload(bytes)
    }
}

class Strategy private constructor() {
    companion object {
        @JvmField
        val P2P_CLUSTER = Strategy()
    }
}

class AdvertisingOptions private constructor() {
    class Builder {
        fun setStrategy(strategy: Strategy) = this
        fun build() = AdvertisingOptions()
    }
}

class DiscoveryOptions private constructor() {
    class Builder {
        fun setStrategy(strategy: Strategy) = this
        fun build() = DiscoveryOptions()
    }
}
