/*
 * Tests SettingsActivity under Robolectric. Each test seeds Prefs, opens settings either directly
 * or from the intent that BoardActivity starts, presses rows by label, and checks both the row
 * text and the stored values. One test runs a StandIn process with a paired BoardActivity. It
 * shows that changes made while the board is paused appear once it resumes. Another follows the
 * result code from settings back to the board.
 */
package com.evtatix.tv

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The assertions after each press read this Prefs, so it sees what the activities write on the
     * same application.
     */
    private val prefs = Prefs(app)

    /**
     * setup() runs create, start and resume, so the rows exist before press looks for them.
     */
    private fun settings(i: Intent = Intent(app, SettingsActivity::class.java)) =
        Robolectric.buildActivity(SettingsActivity::class.java, i).setup().get()

    /** Presses the row whose text starts with label; returns the row's new text. */
    private fun SettingsActivity.press(label: String): String {
        val root = findViewById<LinearLayout>(R.id.settingsRoot)
        // Every child must be a Button or the cast throws. first() takes the upper row when a
        // label prefixes several, and it throws when no row matches.
        val b = (0 until root.childCount).map { root.getChildAt(it) as Button }.first { it.text.startsWith(label) }
        b.performClick()
        // The text is read after the click, so it shows the row as the activity updated it.
        return b.text.toString()
    }

    @Test fun changesReachPrefsAndShowOnTheBoardOnReturn() {
        val data = boardFile()
        StandIn(data = data).use { pc ->
            val token = pc.token()
            prefs.savePair(pc.url, token)
            val c = Robolectric.buildActivity(BoardActivity::class.java,
                Intent(app, BoardActivity::class.java).putExtra("baseUrl", pc.url).putExtra("token", token)).setup()
            val board = c.get()
            // Four rows mean the board data from boardFile has arrived over HTTP.
            loop { board.findViewById<LinearLayout>(R.id.rows).childCount == 4 }
            board.findViewById<Button>(R.id.btnSettings).performClick()
            // This feeds settings the intent the board's button started, so settings opens exactly
            // as the board opened it.
            val s = settings(shadowOf(board).nextStartedActivity)
            // Settings is changed while the board is paused, so the changes must show up on
            // resume.
            c.pause()
            assertEquals("主题：科技风", s.press("主题"))
            assertEquals("字号：28", s.press("字号"))
            assertEquals("粗体：开", s.press("粗体"))
            assertEquals("显示列 差距：关", s.press("显示列 差距"))
            assertEquals("排位字号：20", s.press("排位字号"))
            // After this press the row text becomes English, so it goes last and the labels above
            // still match.
            assertEquals("Language: English", s.press("语言"))
            assertEquals("tech-cyber", prefs.themeId)
            assertEquals(28f, prefs.fontSizeSp)
            assertTrue(prefs.boldFont)
            assertFalse(prefs.showCol("gap", true))
            assertEquals(20f, prefs.rankFontSp)
            c.resume()
            // Gap is missing from the header because its column was switched off above.
            assertEquals(listOf("Pos", "Kart", "Driver", "Laps", "Current", "Last", "Best", "Total"),
                texts(board.findViewById(R.id.headerBox)))
            // Index 2 of the first row lines up with the Driver header.
            val cell = board.findViewById<LinearLayout>(R.id.rows).getChildAt(0).let { (it as LinearLayout).getChildAt(2) as TextView }
            // textSize is in pixels, so 28sp is multiplied by scaledDensity.
            assertEquals(28f * app.resources.displayMetrics.scaledDensity, cell.textSize)
            assertEquals(Themes.byId("tech-cyber").nameFg, cell.currentTextColor)
        }
    }

    /**
     * Each value starts at its maximum, and one press wraps it to the minimum: 180 to 0, 300 to 0,
     * 2.0 to 0.8.
     */
    @Test fun stepsStayInsidePrefsRanges() {
        prefs.switchDelaySec = 180
        prefs.rankGroupSwitchSec = 300
        prefs.rankLineSpacing = 2.0f
        val s = settings()
        s.press("切换延迟")
        s.press("分组轮播")
        s.press("排位行距")
        assertEquals(0, prefs.switchDelaySec)
        assertEquals(0, prefs.rankGroupSwitchSec)
        assertEquals(0.8f, prefs.rankLineSpacing)
    }

    @Test fun resetDisplayRestoresTheDefaultsAndKeepsThePairing() {
        prefs.savePair("http://127.0.0.1:5000", "tok")
        prefs.fontSizeSp = 40f
        prefs.setShowCol("gap", false)
        val s = settings()
        // The reset row keeps its own label after the press.
        assertEquals("恢复默认显示", s.press("恢复默认显示"))
        assertEquals(24f, prefs.fontSizeSp)
        assertTrue(prefs.showCol("gap", true))
        assertEquals("tok", prefs.token)
        assertEquals("http://127.0.0.1:5000", prefs.baseUrl)
        val root = s.findViewById<LinearLayout>(R.id.settingsRoot)
        // The font row is redrawn with the restored 24.
        assertTrue(texts(root).contains("字号：24"))
    }

    @Test fun searchAgainOpensPairingScanningAndClosesTheBoard() {
        val c = Robolectric.buildActivity(BoardActivity::class.java,
            Intent(app, BoardActivity::class.java).putExtra("baseUrl", "http://127.0.0.1:5009").putExtra("token", "t")).setup()
        val board = c.get()
        board.findViewById<Button>(R.id.btnSettings).performClick()
        val toSettings = shadowOf(board).nextStartedActivity
        val s = settings(toSettings)
        s.press("重新搜索电脑")
        val next = shadowOf(s).nextStartedActivity
        assertEquals(PairActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("forceRescan", false))
        assertTrue(s.isFinishing)
        // Robolectric does not deliver results by itself, so settings' result code is handed to
        // the board here, and the board finishes in response.
        shadowOf(board).receiveResult(toSettings, shadowOf(s).resultCode, null)
        assertTrue(board.isFinishing)
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(s).resultCode)
    }
}
