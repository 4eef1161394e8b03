/*
 * Stand-in for the entry point of Nearby Connections (com.google.android.gms:play-services-nearby): each
 * call gives a new client, one device on the in-process medium (see Connections.kt).
 */
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    @JvmStatic
    fun getConnectionsClient(context: Context) = ConnectionsClient()
}
