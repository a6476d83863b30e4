package com.evtatix.tv

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the stand-in timing PC (stubs/timing_server.py) on 127.0.0.1 for one test. */
class StandIn(port: Int = 5000, data: File = File("stubs/board.json"), tvOff: Boolean = false) : AutoCloseable {
    val url = "http://127.0.0.1:$port"
    private val proc = ProcessBuilder(
        listOf("python3", "stubs/timing_server.py", "--port", "$port", "--data", data.path) + if (tvOff) listOf("--tv-off") else listOf()
    ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        val end = System.currentTimeMillis() + 10_000
        while (Http.getJson("$url/api/tv/pair/status", 500).code == 0) {
            check(proc.isAlive && System.currentTimeMillis() < end) { "stand-in did not start" }
            Thread.sleep(50)
        }
    }

    /** The operator's approval on the PC; returns the token it gives. */
    fun approve(deviceId: String): String =
        JSONObject(Http.postJson("$url/api/tv/pair/approve", JSONObject().put("deviceId", deviceId).toString()).body).optString("token")

    /** A token for a TV that announced itself and was approved. */
    fun token(): String {
        Http.postJson("$url/api/tv/pair/announce", JSONObject().put("deviceId", "test-tv").toString())
        return approve("test-tv")
    }

    override fun close() { proc.destroy(); proc.waitFor() }
}

/** A board file for the stand-in: stubs/board.json with the test's changes. */
fun boardFile(file: File = File.createTempFile("board", ".json"), edit: (JSONObject) -> Unit = {}): File {
    val j = JSONObject(File("stubs/board.json").readText())
    edit(j)
    file.writeText(j.toString())
    return file
}

/** The TV's network: its active network gets the address 127.0.0.1/24, so discovery scans loopback only. */
fun onLoopbackLan() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val lp = LinkProperties()
    lp.addLinkAddress(LinkAddress("127.0.0.1/24"))
    shadowOf(cm).setLinkProperties(cm.activeNetwork, lp)
}

/** Runs the main looper (its clock and real time) until cond holds. */
fun loop(seconds: Int = 15, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** Every text shown under a view, in order. */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> listOf()
}
