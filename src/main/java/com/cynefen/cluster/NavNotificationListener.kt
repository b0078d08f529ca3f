/*
 * Turns notifications posted by a fixed set of navigation apps into cluster maneuver messages
 * while the cluster-nav preference is on. The first usable notification opens a ClusterNav
 * session. Each notification then pushes its title as the next road and its text as the current
 * road, with a distance parsed from the text. Removing a notification from the package that posted
 * last ends the session.
 */
package com.cynefen.cluster

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.cynefen.Prefs

class NavNotificationListener : NotificationListenerService() {

    /**
     * Package of the last accepted notification; null means no cluster session is open.
     */
    @Volatile private var activePkg: String? = null

    private val navPkgs = setOf(
        "com.google.android.apps.maps",
        "com.waze",
        "com.autonavi.minimap",
        "com.huawei.maps",
        "com.baidu.BaiduMap"
    )

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // The preference is read on every notification, so switching it takes effect without
        // restarting the listener.
        if (!Prefs.bool(this, Prefs.CLUSTER_NAV, false)) return
        val pkg = sbn.packageName
        if (pkg !in navPkgs) return

        val ex = sbn.notification.extras
        val title = ex.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = ex.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        if (title.isEmpty() && text.isEmpty()) return

        // A notification from a second nav app only replaces activePkg, without reopening the
        // session.
        if (activePkg == null) {
            // Session open: open the gauge session, then mark it active
            ClusterNav.startSession()
            ClusterNav.startSession(ClusterNav.ACTIVE)
        }
        activePkg = pkg

        // Takes the first number in metres, dropping thousands separators: "In 250 m" gives 250,
        // "1.2 km" gives 1200, "1,200 m" gives 1200, and no digits give 0.
        val dist = Regex("(\\d[\\d,]*(?:\\.\\d+)?)\\s*(km)?").find(text)?.groupValues
            ?.let { (_, n, km) -> ((n.replace(",", "").toDoubleOrNull() ?: 0.0) * (if (km.isEmpty()) 1 else 1000)).toInt() } ?: 0
        ClusterNav.pushManeuver(
            icon = 0,
            segRemainDis = dist,
            routeRemainDis = dist,
            routeRemainTime = 0,
            curRoadName = text,
            nextRoadName = title
        )
        Log.i(TAG, "nav[$pkg] next='$title' text='$text' dist~$dist")
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        // Removals from any other package, including an earlier nav app, leave the session open.
        if (sbn.packageName == activePkg) {
            ClusterNav.stopSession()
            activePkg = null
        }
    }

    companion object {
        private const val TAG = "NavNotifListener"
    }
}
