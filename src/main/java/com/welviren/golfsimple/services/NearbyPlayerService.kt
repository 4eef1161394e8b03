/*
 * Runs a Nearby Connections session that advertises and discovers at the same time under one
 * service ID with the P2P_CLUSTER strategy. It accepts every incoming connection and requests a
 * connection to every endpoint it finds. Once a connection succeeds, the local profile set by
 * start is sent as UTF-8 JSON bytes. Each BYTES payload received is parsed back into a NearbyPeer
 * and merged into nearbyPeers by user ID. endpointPeerMap links each endpoint to the user ID it
 * reported, so a disconnect or lost endpoint removes that peer; stop, also called from onCleared,
 * tears the session down and empties the list.
 */
package com.welviren.golfsimple.services

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Discovers nearby players with Google Nearby Connections and exchanges
 * each player's profile with every connected endpoint.
 *
 * Usage:
 *   val service = NearbyPlayerService(application)
 *   service.start(userId, name, friendCode, city, handicapIndex)
 *   // observe service.nearbyPeers StateFlow
 *   service.stop()
 */
class NearbyPlayerService(application: Application) : AndroidViewModel(application) {

    /**
     * One client, built from the application context, handles advertising, discovery, connections
     * and payloads for the whole view model.
     */
    private val connectionsClient: ConnectionsClient =
        Nearby.getConnectionsClient(application)

    private val gson = Gson()

    /**
     * Holds at most one entry per user ID, because every insert runs distinctBy on id.
     */
    private val _nearbyPeers = MutableStateFlow<List<NearbyPeer>>(emptyList())
    val nearbyPeers: StateFlow<List<NearbyPeer>> = _nearbyPeers.asStateFlow()

    /**
     * Turns true only in the advertising success listener, not when discovery starts; stop sets it
     * back to false.
     */
    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    // Local device info used when advertising / connecting
    private var localPayload: NearbyPayload? = null

    // Track established endpoint IDs
    private val endpointPeerMap = mutableMapOf<String, String>() // endpointId → peerId

    // ── Public API ────────────────────────────────────────────────────────────

    fun start(
        userId: String,
        name: String,
        friendCode: String,
        city: String,
        handicapIndex: Double?
    ) {
        if (_isRunning.value) return
        // Set before advertising and discovery begin, so connection callbacks from either path can
        // already read the local profile.
        localPayload = NearbyPayload(userId, name, friendCode, city, handicapIndex)

        // Simultaneously advertise ourselves AND discover others
        connectionsClient.startAdvertising(
            name,
            SERVICE_ID,
            connectionLifecycleCallback,
            AdvertisingOptions.Builder().setStrategy(STRATEGY).build()
        ).addOnSuccessListener { _isRunning.value = true }
            .addOnFailureListener { /* ignore */ }

        // Discovery is requested right after advertising, without waiting for its result, and its
        // own outcome is not observed.
        connectionsClient.startDiscovery(
            SERVICE_ID,
            endpointDiscoveryCallback,
            DiscoveryOptions.Builder().setStrategy(STRATEGY).build()
        )
    }

    fun stop() {
        connectionsClient.stopAdvertising()
        connectionsClient.stopDiscovery()
        connectionsClient.stopAllEndpoints()
        // The map and peer list are cleared here directly rather than left to per-endpoint
        // callbacks; localPayload is kept until the next start replaces it.
        endpointPeerMap.clear()
        _isRunning.value = false
        _nearbyPeers.value = emptyList()
    }

    override fun onCleared() {
        super.onCleared()
        // Ends the Nearby session whenever the view model is discarded.
        stop()
    }

    // ── Connection callbacks ──────────────────────────────────────────────────

    private val connectionLifecycleCallback = object : ConnectionLifecycleCallback() {
        // Every endpoint shares the same payloadCallback, so incoming data is told apart only by
        // its endpointId.
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            // Auto-accept all connections (both scanners and advertisers)
            connectionsClient.acceptConnection(endpointId, payloadCallback)
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            // Failed or rejected connections send nothing, and a successful one also sends nothing
            // if start has not yet set localPayload.
            if (result.status.isSuccess) {
                // Send our info to the connected peer
                localPayload?.let { payload ->
                    val bytes = gson.toJson(payload).toByteArray(Charsets.UTF_8)
                    // fromBytes builds a BYTES payload, the only type the receiving side's
                    // onPayloadReceived accepts.
                    connectionsClient.sendPayload(endpointId, Payload.fromBytes(bytes))
                }
            }
        }

        override fun onDisconnected(endpointId: String) {
            // An endpoint that never delivered a parsed profile has no map entry, so the early
            // return leaves the list untouched.
            val peerId = endpointPeerMap.remove(endpointId) ?: return
            _nearbyPeers.value = _nearbyPeers.value.filter { it.id != peerId }
        }
    }

    private val endpointDiscoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            // Automatically request connection to every discovered endpoint
            connectionsClient.requestConnection(
                localPayload?.name ?: "Golfer",
                endpointId,
                connectionLifecycleCallback
            )
        }

        override fun onEndpointLost(endpointId: String) {
            // Mirrors onDisconnected, so losing sight of an endpoint drops its peer even before
            // any disconnect arrives.
            val peerId = endpointPeerMap.remove(endpointId) ?: return
            _nearbyPeers.value = _nearbyPeers.value.filter { it.id != peerId }
        }
    }

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            // Non-BYTES payloads and null byte arrays are dropped without any effect.
            if (payload.type != Payload.Type.BYTES) return
            val bytes = payload.asBytes() ?: return
            // Malformed JSON, or any exception while building the peer, is swallowed, so a bad
            // payload changes neither the map nor the list.
            runCatching {
                val incoming = gson.fromJson(
                    String(bytes, Charsets.UTF_8),
                    NearbyPayload::class.java
                )
                val peer = NearbyPeer(
                    id = incoming.userId,
                    name = incoming.name,
                    friendCode = incoming.friendCode,
                    city = incoming.city,
                    handicapIndex = incoming.handicapIndex
                )
                endpointPeerMap[endpointId] = incoming.userId
                // distinctBy keeps the first match: with [A(id=u1)] and a new B(id=u1), the sum
                // [A, B] reduces to [A], so an existing entry wins while the map still records
                // this endpoint.
                _nearbyPeers.value = (_nearbyPeers.value + peer)
                    .distinctBy { it.id }
            }
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
            // no-op for BYTES payloads
        }
    }

    companion object {
        /**
         * Advertisers and discoverers only see each other when they use the same service ID.
         */
        private const val SERVICE_ID = "com.welviren.golfsimple.nearby"
        /**
         * P2P_CLUSTER allows many-to-many connections, so every device can advertise and discover
         * at once.
         */
        private val STRATEGY = Strategy.P2P_CLUSTER
    }
}
