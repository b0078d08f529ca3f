/*
 * Sends navigation state to the instrument cluster as JSON strings through a receiver that the
 * cluster registers over binder. Status messages (protocolId 30200) carry one autoStatus command,
 * and maneuver messages (30407) carry road names, distances and an icon. A session is opened with
 * startSession, updated with pushManeuver, and closed with stopSession, which repeats its closing
 * pair 300 ms later on the main thread. push reports false whenever no receiver is set.
 */
package com.cynefen.cluster

import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import com.mx.external.jsonprotocolsdk.JsonProtocolReceiveInterface
import org.json.JSONObject

object ClusterNav {
    private const val TAG = "ClusterNav"

    // autoStatus commands
    const val OPEN = 33
    const val STOPPED = 35
    const val CLEARED = 34
    const val ACTIVE = 44

    /**
     * Volatile because JsonProtocolService writes it from binder calls while other threads read it
     * to push.
     */
    @Volatile
    var receiver: JsonProtocolReceiveInterface? = null

    /**
     * Runs only the delayed stopSession re-send; startSession clears every pending message on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    val isBound: Boolean
        get() = receiver != null

    private fun push(json: String): Boolean {
        val r = receiver ?: return false
        return try {
            r.received(json)
            true
        } catch (e: RemoteException) {
            Log.w(TAG, "cluster receiver died: ${e.message}")
            // Dropping a dead receiver makes later pushes fail fast until the cluster registers
            // again; a receiver registered meanwhile is kept.
            if (receiver === r) receiver = null
            false
        }
    }

    private fun status(autoStatus: Int): Boolean =
        push(
            JSONObject()
                .put("protocolId", 30200)
                .put("data", JSONObject().put("autoStatus", autoStatus))
                .toString()
        )

    // A new session cancels the delayed re-send of the last stopSession, so it can't follow the new status.
    fun startSession(state: Int = OPEN): Boolean { handler.removeCallbacksAndMessages(null); return status(state) }

    /**
     * Sends the requested state followed by CLEARED, then the same pair again after 300 ms. Both
     * results are ignored.
     */
    fun stopSession(state: Int = STOPPED) {
        status(state)
        status(CLEARED)
        // Re-send the requested state after 300ms
        handler.postDelayed(
            {
                status(state)
                status(CLEARED)
            },
            300L
        )
    }

    fun pushManeuver(
        icon: Int,
        segRemainDis: Int,
        routeRemainDis: Int,
        routeRemainTime: Int,
        curRoadName: String,
        nextRoadName: String,
        roundAboutNum: Int = 0,
        roundAllNum: Int = 0,
        exitDirectionInfo: String = ""
    ): Boolean {
        // The ACTIVE status goes out before every maneuver, but its result is dropped. The return
        // value reflects only the maneuver push.
        status(ACTIVE)
        val data = JSONObject()
            .put("curRoadName", curRoadName)
            .put("nextRoadName", nextRoadName)
            .put("segRemainDis", segRemainDis.toString())
            .put("routeRemainDis", routeRemainDis.toString())
            .put("routeRemainTime", routeRemainTime)
            .put("icon", icon)
            .put("newIcon", icon)
            .put("roundAboutNum", roundAboutNum)
            .put("roundAllNum", roundAllNum)
        // The key is left out entirely when no exit direction is given.
        if (exitDirectionInfo.isNotEmpty()) {
            data.put("exitDirectionInfo", exitDirectionInfo)
        }
        return push(JSONObject().put("protocolId", 30407).put("data", data).toString())
    }
}
