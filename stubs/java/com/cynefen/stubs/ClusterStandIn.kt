// Stand-in for the instrument cluster, which these machines lack: it binds the app's
// JsonProtocolService as the cluster does, hands in its receiver through setJsonProtocolReceive,
// and prints and keeps each JSON message that the app sends it.
package com.cynefen.stubs

import android.content.Intent
import com.cynefen.cluster.JsonProtocolService
import com.mx.external.jsonprotocolsdk.IJsonProtocolAidlInterface
import com.mx.external.jsonprotocolsdk.JsonProtocolReceiveInterface
import org.robolectric.Robolectric
import java.util.concurrent.CopyOnWriteArrayList

class ClusterStandIn : JsonProtocolReceiveInterface.Stub() {
    val received = CopyOnWriteArrayList<String>()
    private val service = Robolectric.buildService(JsonProtocolService::class.java).create().get()
    private val intent = Intent("com.mx.external.jsonprotocolsdk")

    override fun received(json: String) {
        println("cluster <- $json")
        received += json
    }

    /** Binds as the cluster does and registers this receiver. */
    fun bind(): ClusterStandIn = apply {
        IJsonProtocolAidlInterface.Stub.asInterface(service.onBind(intent)).setJsonProtocolReceive("cluster", this)
    }

    fun unbind() { service.onUnbind(intent) }
}
