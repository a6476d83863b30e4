/*
 * Finds the timing PC on the TV's own /24: every host .1 to .254 is asked for
 * /api/tv/pair/status on the PC's port, a few at a time, and each that answers HTTP at all counts.
 * Progress and the result come back on the main thread; after cancel() no callback comes.
 */
package com.evtatix.tv

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class ServerDiscovery(
    private val ctx: Context,
    private val onProgress: (done: Int, total: Int) -> Unit,
    private val onDone: (servers: List<Server>) -> Unit
) {
    /** A timing PC that answered, as the address PairActivity connects to. */
    class Server(val host: Int, val baseUrl: String)

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var cancelled = false
    private var pool: ExecutorService? = null

    /** false when the TV has no IPv4 address, so there is nothing to scan. */
    fun start(): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val link = cm.getLinkProperties(cm.activeNetwork) ?: return false
        val ip = link.linkAddresses.map { it.address }.firstOrNull { it is Inet4Address && !it.isAnyLocalAddress }
            ?: return false
        val b = ip.address.map { it.toInt() and 0xff }
        val prefix = "${b[0]}.${b[1]}.${b[2]}."
        val total = 254
        val done = AtomicInteger()
        val found = java.util.Collections.synchronizedList(ArrayList<Server>())
        val p = Executors.newFixedThreadPool(16)
        pool = p
        for (host in 1..total) p.execute {
            if (cancelled) return@execute
            val url = "http://$prefix$host:$PORT"
            if (Http.getJson("$url/api/tv/pair/status", TIMEOUT_MS).code != 0) found.add(Server(host, url))
            val n = done.incrementAndGet()
            main.post {
                if (cancelled) return@post
                onProgress(n, total)
                if (n == total) onDone(found.sortedBy { it.host })
            }
        }
        p.shutdown()
        return true
    }

    fun cancel() {
        cancelled = true
        pool?.shutdownNow()
    }

    companion object {
        const val PORT = 5000
        const val TIMEOUT_MS = 600
    }
}
