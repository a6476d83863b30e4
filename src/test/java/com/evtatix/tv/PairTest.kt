/*
 * Drives PairActivity under Robolectric, started as the launcher starts it, through discovery,
 * approval, the saved pairing and typed addresses. One test runs without network and checks the
 * manual address row and an empty address. The others use StandIn pc objects on local ports,
 * including one with TV viewing turned off and one port left unused, and check the status text for
 * each case.
 */
package com.evtatix.tv

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PairTest {
    private val app = RuntimeEnvironment.getApplication()

    /** PairActivity as the TV's launcher starts it. */
    private fun launch(): PairActivity =
        Robolectric.buildActivity(PairActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    private fun PairActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * After discovery, the screen should show a four-digit code and a waiting status; once the pc
     * approves this device, BoardActivity should open with the pc's URL and the issued token.
     */
    @Test fun discoveryFindsThePcShowsTheCodeAndOpensTheBoardOnceApproved() = StandIn().use { pc ->
        onLoopbackLan()
        val a = launch()
        loop { a.findViewById<View>(R.id.tvCode).visibility == View.VISIBLE }
        assertTrue(a.text(R.id.tvCode).matches(Regex("\\d{4}")))
        assertTrue(a.text(R.id.tvStatus).startsWith("等待在电脑上批准"))
        assertEquals(pc.url, a.text(R.id.tvUrl))
        val token = pc.approve(Prefs(app).deviceId)
        loop { shadowOf(a).peekNextStartedActivity() != null }
        val board = shadowOf(a).nextStartedActivity
        assertEquals(BoardActivity::class.java.name, board.component!!.className)
        assertEquals(pc.url, board.getStringExtra("baseUrl"))
        assertEquals(token, board.getStringExtra("token"))
        // The saved pairing opens the board directly at the next launch.
        assertEquals(BoardActivity::class.java.name, shadowOf(launch()).nextStartedActivity.component!!.className)
    }

    @Test fun withoutNetworkTheAddressRowShowsAndAnEmptyAddressSendsNothing() {
        val a = launch()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rowManual).visibility)
        val status = a.text(R.id.tvStatus)
        // Connecting with an empty address should only show a toast and leave the status and
        // manual row unchanged.
        a.findViewById<View>(R.id.btnConnect).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请输入计时电脑地址"))
        assertEquals(status, a.text(R.id.tvStatus))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rowManual).visibility)
    }

    @Test fun aTypedAddressIsCompletedAndItsFailuresAreShown() = StandIn(5001).use { pc ->
        StandIn(5002, tvOff = true).use {
            val a = launch()
            fun connect(address: String) {
                a.findViewById<EditText>(R.id.etUrl).setText(address)
                a.findViewById<View>(R.id.btnConnect).performClick()
            }
            // The pc on 5002 has TV viewing off, which the status line should report.
            connect("127.0.0.1:5002")
            loop { a.text(R.id.tvStatus).contains("没有开启「电视端看成绩」") }
            connect("127.0.0.1:5003")
            loop { a.findViewById<View>(R.id.rowManual).visibility == View.VISIBLE }
            assertTrue(a.text(R.id.tvStatus).startsWith("http://127.0.0.1:5003"))
            // With a trailing slash the address should still pair, and the shown URL should equal
            // pc.url.
            connect("127.0.0.1:5001/")
            loop { a.findViewById<View>(R.id.tvCode).visibility == View.VISIBLE }
            assertEquals(pc.url, a.text(R.id.tvUrl))
        }
    }
}
