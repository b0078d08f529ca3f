/*
 * Runs a foreground service that hosts the remote-control HTTP server, advertises its port on the
 * local network through NSD, and keeps a relay client dialing out while the relay settings are
 * complete. onCreate raises the notification first, then starts the server, the NSD registration
 * and the relay. onStartCommand re-checks the relay and location on every start, and onDestroy
 * tears the three down. The port is read from Prefs once at creation, so a changed port only takes
 * effect when the service is created again.
 */
package com.cynefen.remote

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.cynefen.App
import com.cynefen.Prefs
import com.cynefen.R
import com.cynefen.location.LocationProvider
import com.cynefen.vehicle.HvacControl
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Keeps the embedded HTTP remote-control server alive.
 *
 * It also advertises the server over Android NSD as `_cynefen._tcp`
 * so a phone on the same Wi-Fi can find it automatically.
 */
class RemoteControlService : Service() {

    private var httpServer: RemoteServer? = null
    private var nsd: NsdManager? = null
    private var nsdListener: NsdManager.RegistrationListener? = null
    private var relay: RelayClient? = null

    /**
     * startForeground runs before any networking, so the service meets the foreground requirement
     * set by startForegroundService in start even if server startup is slow.
     */
    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIF_ID, buildNotification())
        HvacControl.init(this)

        val port = Prefs.int(this, Prefs.REMOTE_PORT, Prefs.DEFAULT_REMOTE_PORT)
        // The PIN is passed as a lambda rather than a value, so the server can read the current
        // PIN from Prefs each time it calls it instead of one captured here.
        httpServer = RemoteServer(applicationContext, port) { Prefs.remotePin(this) }.also { it.start() }

        registerNsd(port)
        maybeStartRelay()

        val ip = localIp()
        Log.i("RemoteControl", "Remote control up: http://${ip ?: "<car-ip>"}:$port")
    }

    /**
     * Only two transitions act. If the relay is enabled with a non-blank URL and token and no
     * client exists, a client is started. If those settings are no longer complete while a client
     * exists, it is stopped and cleared. In every other case nothing changes, so a running client
     * keeps the URL and token it was built with.
     */
    private fun maybeStartRelay() {
        val url = Prefs.str(this, Prefs.RELAY_URL)
        val token = Prefs.str(this, Prefs.RELAY_TOKEN)
        val want = Prefs.bool(this, Prefs.RELAY_ENABLED) && url.isNotBlank() && token.isNotBlank()
        if (want && relay == null) {
            relay = RelayClient(applicationContext, url, Prefs.deviceId(this), token).also { it.start() }
            Log.i("RemoteControl", "Relay client dialing $url as ${Prefs.deviceId(this)}")
        } else if (!want && relay != null) {
            relay?.stop(); relay = null
            Log.i("RemoteControl", "Relay client stopped")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Re-evaluate relay settings after each start/command (cheap + idempotent).
        maybeStartRelay()
        // Its fix feeds status.gps and ParkState; asked again on each start, so a permission
        // granted after the first start is taken up.
        LocationProvider.requestUpdates(this)
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and so restarts the server and the NSD registration.
        return START_STICKY
    }

    override fun onDestroy() {
        // runCatching covers the case where registration never succeeded. unregisterService can
        // throw for a listener that is not registered, and that would otherwise skip the server
        // and relay shutdown below.
        runCatching { nsdListener?.let { nsd?.unregisterService(it) } }
        httpServer?.stop()
        relay?.stop()
        super.onDestroy()
    }

    private fun registerNsd(port: Int) {
        try {
            nsd = getSystemService(NsdManager::class.java)
            val info = NsdServiceInfo().apply {
                serviceName = "CheryTasteGood"
                serviceType = "_cynefen._tcp."
                this.port = port
            }
            nsdListener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(s: NsdServiceInfo) { Log.i("RemoteControl", "NSD registered: ${s.serviceName}") }
                override fun onRegistrationFailed(s: NsdServiceInfo, e: Int) { Log.w("RemoteControl", "NSD reg failed $e") }
                override fun onServiceUnregistered(s: NsdServiceInfo) {}
                override fun onUnregistrationFailed(s: NsdServiceInfo, e: Int) {}
            }
            nsd?.registerService(info, NsdManager.PROTOCOL_DNS_SD, nsdListener)
        } catch (e: Throwable) {
            Log.w("RemoteControl", "NSD unavailable: ${e.message}")
        }
    }

    private fun buildNotification(): Notification {
        // The IP is read once, when the notification is built, so its text does not follow later
        // network changes. It falls back to the word car when no IPv4 address is found.
        val ip = localIp() ?: "car"
        return NotificationCompat.Builder(this, App.CHAN_VEHICLE)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Remote control active")
            .setContentText("http://$ip:${Prefs.int(this, Prefs.REMOTE_PORT, Prefs.DEFAULT_REMOTE_PORT)}")
            .setOngoing(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIF_ID = 1002
        /**
         * startForegroundService obliges the service to call startForeground soon after creation,
         * which onCreate does first.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, RemoteControlService::class.java))
        }
        fun stop(context: Context) { context.stopService(Intent(context, RemoteControlService::class.java)) }

        /** Best-effort LAN IPv4 of the car, for the user-visible URL. */
        fun localIp(): String? = try {
            NetworkInterface.getNetworkInterfaces().iterator().asSequence()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.iterator().asSequence() }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { !it.isLoopbackAddress }
                ?.hostAddress
        } catch (e: Throwable) { null }
    }
}
