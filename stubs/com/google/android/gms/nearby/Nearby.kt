// Stand-in for Play services' Nearby: each client is a new device.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    fun getConnectionsClient(context: Context) = ConnectionsClient(context.applicationContext)
}
