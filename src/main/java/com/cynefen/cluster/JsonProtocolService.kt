/*
 * A bound service whose binder the cluster calls to register its JsonProtocolReceiveInterface. The
 * receiver is stored in ClusterNav.receiver for outbound pushes. request and bindEnlargeMap only
 * log their arguments. Unbinding clears the receiver, so later pushes return false at once.
 */
package com.cynefen.cluster

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import android.view.Surface
import com.mx.external.jsonprotocolsdk.IJsonProtocolAidlInterface
import com.mx.external.jsonprotocolsdk.JsonProtocolReceiveInterface

class JsonProtocolService : Service() {

    private val binder = object : IJsonProtocolAidlInterface.Stub() {
        override fun request(s1: String?, s2: String?) {
            Log.i(TAG, "request($s1, $s2)")
        }

        override fun setJsonProtocolReceive(caller: String?, receiver: JsonProtocolReceiveInterface?) {
            Log.i(TAG, "cluster registered receiver (caller=$caller)")
            ClusterNav.receiver = receiver
        }

        override fun bindEnlargeMap(surface: Surface?, s1: String?, s2: String?) {
            Log.i(TAG, "bindEnlargeMap($s1, $s2)")
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onUnbind(intent: Intent?): Boolean {
        ClusterNav.receiver = null
        // Returning false asks the system not to call onRebind when clients bind again.
        return false
    }

    companion object {
        private const val TAG = "JsonProtocolService"
    }
}
