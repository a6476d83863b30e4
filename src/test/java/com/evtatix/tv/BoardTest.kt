/*
 * Drives BoardActivity under Robolectric against a StandIn pc object reachable at pc.url, and
 * checks what the screen shows from its data. The tests cover column visibility, the empty-session
 * placeholder, the delayed following of the PC's mode with group rotation and forced view modes, a
 * refused token, a lost connection, and announcements spoken once. The last test drives
 * VoiceAnnouncer directly with text-to-speech failing, so announcements play through MediaPlayer
 * from the PC's audio URL. Settings are written through the same Prefs the activity reads.
 */
package com.evtatix.tv

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class BoardTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shares storage with the activity under test, so a setting written here is what BoardActivity
     * reads.
     */
    private val prefs = Prefs(app)

    /** The board as PairActivity opens it after pairing. */
    private fun open(pc: StandIn, token: String = pc.token()): ActivityController<BoardActivity> {
        // The pairing is saved too, so the test can see it cleared after a refused token.
        prefs.savePair(pc.url, token)
        val i = Intent(app, BoardActivity::class.java).putExtra("baseUrl", pc.url).putExtra("token", token)
        // setup runs the activity through create, start and resume, which starts the tick loop.
        return Robolectric.buildActivity(BoardActivity::class.java, i).setup()
    }

    private fun BoardActivity.group(id: Int) = findViewById<LinearLayout>(id)
    private fun BoardActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test fun liveTableShowsVisibleColumnsAndTheEmptySession() {
        val data = boardFile()
        StandIn(data = data).use { pc ->
            prefs.setShowCol("gap", false)
            val a = open(pc).get()
            loop { a.group(R.id.rows).childCount == 4 }
            assertEquals(listOf("名次", "车号", "车手", "圈数", "当前圈", "上一圈", "最快圈", "总时间"), texts(a.group(R.id.headerBox)))
            assertEquals(listOf("1", "7", "Li Wei", "12", "41.902", "42.118", "41.655", "8:27.301"), texts(a.group(R.id.rows).getChildAt(0)))
            assertEquals("Evtatix Kart Club", a.findViewById<TextView>(R.id.tvClub).text.toString())
            assertTrue(a.shown(R.id.tvNotice))
            assertFalse(a.shown(R.id.tvEmpty))
            loop { a.findViewById<TextView>(R.id.tvClub).compoundDrawables[0] != null }
            // Emptying the rows and the notice should swap the table for the placeholder and hide
            // the notice line.
            boardFile(data) { it.put("rows", org.json.JSONArray()).put("notice", "") }
            loop { a.shown(R.id.tvEmpty) }
            assertFalse(a.shown(R.id.tvNotice))
        }
    }

    @Test fun viewModesFollowThePcAfterTheDelayAndRankGroupsRotate() {
        val data = boardFile()
        StandIn(data = data).use { pc ->
            prefs.switchDelaySec = 3
            val c = open(pc)
            val a = c.get()
            loop { a.group(R.id.rows).childCount == 4 }
            boardFile(data) { it.put("mode", "rank") }
            val changed = SystemClock.uptimeMillis()
            loop { a.shown(R.id.rankArea) }
            assertFalse(a.shown(R.id.liveArea))
            assertTrue("switched before the delay", SystemClock.uptimeMillis() - changed >= 3000)
            assertEquals(listOf("Adults", "Juniors"), texts(a.group(R.id.rankTabs)))
            assertTrue(texts(a.group(R.id.rankBox)).contains("Li Wei"))
            prefs.rankGroupSwitchSec = 5
            // Pausing and resuming runs onResume, which redraws at once with the settings just
            // written.
            c.pause().resume()
            loop { texts(a.group(R.id.rankBox)).contains("Zhang Min") }
            // A forced live view must override the PC's ranking mode right after the redraw.
            prefs.viewMode = 1
            c.pause().resume()
            assertTrue(a.shown(R.id.liveArea))
            boardFile(data) { it.put("mode", "live") }
            // A forced ranking view must hold even though the PC has gone back to live.
            prefs.viewMode = 2
            c.pause().resume()
            assertTrue(a.shown(R.id.rankArea))
        }
    }

    @Test fun aRefusedTokenSendsTheTvBackToPairing() = StandIn().use { pc ->
        val a = open(pc, "not-given").get()
        loop { shadowOf(a).peekNextStartedActivity() != null }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(PairActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("forceRescan", false))
        assertEquals("", prefs.token)
        assertTrue(a.isFinishing)
    }

    @Test fun aLostConnectionKeepsTheLastResults() {
        val pc = StandIn(5004)
        val a = open(pc).get()
        loop { a.group(R.id.rows).childCount == 4 }
        // After the pc closes, the status line should report the lost connection while the four
        // rows stay on screen.
        pc.close()
        loop { a.findViewById<TextView>(R.id.tvStatus).text.contains("连接中断") }
        assertEquals(4, a.group(R.id.rows).childCount)
    }

    @Test fun newAnnouncementsAreSpokenOnce() {
        val data = boardFile()
        StandIn(data = data).use { pc ->
            ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
            prefs.voiceOn = true
            open(pc)
            // The text-to-speech instance appears only once the first board's announcements reach
            // VoiceAnnouncer.
            loop { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            tts.onInitListener.onInit(TextToSpeech.SUCCESS) // the TV's engine is ready
            // The two announcements in the first board should be spoken as soon as the engine
            // reports ready.
            assertEquals(2, tts.spokenTextList.size)
            boardFile(data) { it.getJSONObject("announce").getJSONArray("items").put(org.json.JSONObject().put("seq", 3).put("text", "Final lap")) }
            loop { tts.spokenTextList.size == 3 }
            // Extra idle time and a short sleep let further ticks fetch the same list, proving
            // nothing is repeated.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(listOf("Practice 2 has started", "Car 7 sets the best lap, 41.655", "Final lap"), tts.spokenTextList)
        }
    }

    /**
     * With the engine failing, announcements play from the PC's audio. The first item's audio is
     * held in loading while a flush delivers two new items; the held player must not play, the new
     * items must play one after another, and a late error callback from a finished player must not
     * start another player.
     */
    @Test fun withoutAnEngineThePcsAudioPlaysOneItemAtATimeAcrossAFlush() {
        val url = "http://127.0.0.1:5000"
        val fetching = CountDownLatch(1)
        val gate = CountDownLatch(1)
        ShadowMediaPlayer.setMediaInfoProvider { ds ->
            // seq 1 is still being fetched when the flush comes
            if (ds == DataSource.toDataSource("$url/api/announce/audio?seq=1")) { fetching.countDown(); gate.await() }
            ShadowMediaPlayer.MediaInfo(60_000, 0)
        }
        val players = CopyOnWriteArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { mp, _ -> players.add(mp) }
        val v = VoiceAnnouncer(app)
        v.onItems(listOf(1L to "a"), false, 2, url)
        // Reporting an init error makes VoiceAnnouncer use the PC's audio instead of speech.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.ERROR)
        fetching.await()
        v.onItems(listOf(2L to "b", 3L to "c"), true, 2, url)
        gate.countDown()
        loop { players.size >= 2 && players[1].isPlaying }
        assertEquals(listOf(false, true), players.map { it.isPlaying })
        shadowOf(players[1]).invokeCompletionListener()
        loop { players.size == 3 && players[2].isPlaying }
        v.onItems(listOf(4L to "d"), false, 2, url)
        shadowOf(players[1]).invokeErrorListener(1, 0) // a late callback from the finished player
        shadowOf(Looper.getMainLooper()).idle()
        // The late error callback from the finished player must not have created a fourth player.
        assertEquals(3, players.size)
        v.release()
    }
}
