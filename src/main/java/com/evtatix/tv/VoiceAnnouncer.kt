/*
 * Speaks announcement items aloud through the device TextToSpeech engine when it accepts
 * Simplified Chinese, and otherwise fetches server-rendered audio by sequence number. The engine
 * is created on the first onItems or test call. Until its init callback settles, items wait in
 * pending, and after that the ready or unsupported flag picks the path. Audio plays one item at a
 * time: prepare runs on a background thread, start runs on the main thread, and each finish moves
 * on to the next queued seq.
 */
package com.evtatix.tv

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.Executors

// 大屏语音播报：
// - 有 TTS -> 本机 TextToSpeech 播放
// - TTS 不可用 -> 回退到拉取服务端合成的音频（/api/announce/audio?seq=）经 MediaPlayer 播放
class VoiceAnnouncer(private val ctx: Context) {

    private var tts: TextToSpeech? = null
    private var ready = false
    private var initTried = false
    /**
     * Set when init fails or Chinese is missing. It and ready are never both set, and while
     * neither is set the init result is still pending.
     */
    private var unsupported = false
    private val pending = ArrayDeque<Pending>()       // 待播报文本
    private val audioQueue = ArrayDeque<Long>()       // 待拉取音频的 seq
    private var player: MediaPlayer? = null
    /**
     * True from the moment a seq is dequeued until finishPlayer runs for its player, which keeps
     * playback to one item at a time.
     */
    @Volatile private var playing = false
    private var baseUrl = ""
    /**
     * Kept so that the init callback can apply the latest rate once TTS becomes ready.
     */
    private var rateValue = 2

    private val main = Handler(Looper.getMainLooper())
    private val bg = Executors.newSingleThreadExecutor()

    private class Pending(val text: String, val seq: Long)

    fun onItems(items: List<Pair<Long, String>>, flush: Boolean, rate: Int, baseUrl: String) {
        this.baseUrl = baseUrl
        this.rateValue = rate
        // A flush drops everything that is queued and stops the current speech and audio before
        // the new items are handled.
        if (flush) {
            pending.clear(); audioQueue.clear()
            try { tts?.stop() } catch (e: Exception) {}
            try { player?.stop() } catch (e: Exception) {}
            finishPlayer()
        }
        ensureInit()
        if (ready) {
            tts?.setSpeechRate(rateOf(rate))
            for ((_, text) in items) speakNow(text)
        } else if (unsupported) {
            for ((seq, _) in items) audioQueue.add(seq)
            playAudioQueue()
        } else {
            for ((seq, text) in items) pending.addLast(Pending(text, seq))
        }
    }

    fun test(text: String): Boolean {
        ensureInit()
        return when {
            ready -> { tts?.setSpeechRate(rateOf(2)); speakNow(text); true }
            unsupported -> false   // TTS 不可用
            else -> { pending.addLast(Pending(text, 0L)); true }
        }
    }

    /**
     * Runs only once per instance, because initTried is never reset, not even after a failed init
     * or release.
     */
    private fun ensureInit() {
        if (initTried) return
        initTried = true
        tts = TextToSpeech(ctx) { status: Int ->
            if (status == TextToSpeech.SUCCESS) {
                // If setLanguage throws, the result is LANG_NOT_SUPPORTED, so that case also takes
                // the audio fallback.
                val r = try { tts?.setLanguage(Locale.SIMPLIFIED_CHINESE) } catch (e: Exception) { TextToSpeech.LANG_NOT_SUPPORTED }
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // 没中文引擎 -> 切服务端音频
                    unsupported = true; fallbackToAudio()
                } else {
                    ready = true
                    tts?.setSpeechRate(rateOf(rateValue))
                    drainPending()
                }
            } else { unsupported = true; fallbackToAudio() }
        }
    }

    private fun fallbackToAudio() {
        // Items with seq 0, such as test() text, have no server audio and are dropped here.
        for (p in pending) if (p.seq > 0) audioQueue.add(p.seq)
        pending.clear()
        playAudioQueue()
    }

    private fun drainPending() {
        while (pending.isNotEmpty()) speakNow(pending.removeFirst().text)
    }

    private fun speakNow(text: String) {
        try {
            // QUEUE_ADD appends the text after any speech already in progress, and the nanoTime
            // suffix gives each utterance a distinct id.
            tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "tv" + System.nanoTime())
        } catch (e: Exception) {}
    }

    private fun rateOf(rate: Int): Float {
        // Each rate step adds 6%. Rate 2 gives 1.12 and rate 0 gives 1.0. Rate -10 would give 0.4
        // and is raised to 0.6, and rate 20 is capped at 2.0.
        val r = 1.0f + rate * 0.06f
        return r.coerceIn(0.6f, 2.0f)
    }

    private fun playAudioQueue() {
        // With an empty baseUrl, seqs stay queued until a later onItems supplies a URL.
        if (playing || audioQueue.isEmpty() || baseUrl.isEmpty()) return
        playing = true
        val seq = audioQueue.removeFirst()
        val url = "$baseUrl/api/announce/audio?seq=$seq"
        val mp = MediaPlayer()
        player = mp
        bg.execute {
            try {
                mp.setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                mp.setDataSource(url)
                mp.setOnCompletionListener { finishPlayer(it) }
                mp.setOnErrorListener { p, _, _ -> finishPlayer(p); true }
                // prepare blocks while the URL is fetched, which is why it runs on the background
                // thread.
                mp.prepare()
                // A flush or release while preparing has already let this player go, so it stays silent.
                main.post { if (player === mp) try { mp.start() } catch (e: Exception) { finishPlayer(mp) } }
            } catch (e: Exception) {
                main.post { finishPlayer(mp) }
            }
        }
    }

    private fun finishPlayer(mp: MediaPlayer? = null) {
        val p = mp ?: player
        try { p?.release() } catch (e: Exception) {}
        // A late callback from an older player stops here, so a newer one stays in place and
        // alone. Clearing playing and then restarting chains the queue.
        if (player !== p) return
        player = null
        playing = false
        if (audioQueue.isNotEmpty()) playAudioQueue()
    }

    fun release() {
        try { tts?.stop() } catch (e: Exception) {}
        try { tts?.shutdown() } catch (e: Exception) {}
        tts = null
        try { player?.release() } catch (e: Exception) {}
        player = null; playing = false
        pending.clear(); audioQueue.clear()
        // shutdownNow interrupts any prepare that is still running. initTried stays true, so later
        // calls do not recreate the engine.
        try { bg.shutdownNow() } catch (e: Exception) {}
    }
}
