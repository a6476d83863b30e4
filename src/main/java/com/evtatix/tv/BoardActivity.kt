/*
 * Runs a TV scoreboard that polls the timing PC once a second and redraws either a live results
 * table or a ranking split into group tabs, and hands new announcements to VoiceAnnouncer. The
 * tick runnable on the main looper drives everything: fetch makes the HTTP call on a worker thread
 * and posts the outcome back, onBoard stores the JSON in board and notes when the PC's mode
 * changed, and render picks the screen and rebuilds header and rows from cols filtered by the
 * column preferences. onResume reloads theme, font and language from Prefs; render and fetch's
 * callbacks read those values. A 401 or 403 clears the pairing and reopens PairActivity.
 */
package com.evtatix.tv

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 成绩页：每秒向电脑拉一次成绩，显示实时成绩表或分组排位榜，并播报新的语音。
 * 电脑拒绝令牌（401/403）就回配对页重新搜索；断线时保留上次数据。
 */
class BoardActivity : Activity() {

    /** 一列：数据里的键、中英文表头、宽度权重。 */
    private class Col(val key: String, val zh: String, val en: String, val weight: Float)

    /**
     * Column order on screen. Each key is both the field read from a JSON row and the key passed
     * to prefs.showCol. Weights share the row width: all nine add up to 11.6, so the driver column
     * gets 2.4/11.6, about 21%, or about 23% when the gap column is hidden.
     */
    private val cols = listOf(
        Col("rank", "名次", "Pos", 0.8f), Col("car", "车号", "Kart", 1f), Col("name", "车手", "Driver", 2.4f),
        Col("laps", "圈数", "Laps", 0.8f), Col("cur", "当前圈", "Current", 1.3f), Col("last", "上一圈", "Last", 1.3f),
        Col("best", "最快圈", "Best", 1.3f), Col("total", "总时间", "Total", 1.5f), Col("gap", "差距", "Gap", 1.2f)
    )

    private lateinit var prefs: Prefs
    private lateinit var theme: Theme
    private lateinit var face: Typeface
    private lateinit var tvTitle: TextView
    private lateinit var tvClub: TextView
    private lateinit var tvLocalTime: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvMode: TextView
    private lateinit var tvSession: TextView
    private lateinit var tvState: TextView
    private lateinit var tvClock: TextView
    private lateinit var tvNotice: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var liveArea: View
    private lateinit var rankArea: View
    private lateinit var rowsBox: View
    private lateinit var headerBox: LinearLayout
    private lateinit var rows: LinearLayout
    private lateinit var rankTabs: LinearLayout
    private lateinit var rankBox: LinearLayout
    private lateinit var scroll: ScrollView

    /**
     * tick and scroller both post to this main-looper handler, so all view work and every field
     * below except running are touched only on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var baseUrl = ""
    private var token = ""
    /**
     * Volatile because the fetch and logo worker threads read it after their network call to drop
     * results once the screen is closed or leaving.
     */
    @Volatile private var running = true
    /**
     * Blocks overlapping requests: a request can take up to its 3000 ms timeout, so ticks that
     * fire meanwhile skip fetching and only redraw.
     */
    private var fetching = false
    /**
     * Last board that parsed. It stays null until the first successful fetch, so render does
     * nothing before that, and a failed fetch leaves it unchanged.
     */
    private var board: JSONObject? = null
    /**
     * Path of the logo last requested, compared both to avoid refetching and to discard a download
     * that finished after the path changed.
     */
    private var logoPath = ""
    private var voice: VoiceAnnouncer? = null
    /**
     * Highest announcement seq already handed to the voice; starting at 0 means only items with a
     * positive seq are ever announced.
     */
    private var lastSeq = 0L
    // 电脑端模式（live/rank）与其变化时刻；shown 为当前显示的画面
    private var boardMode = ""
    /**
     * Uptime in ms when boardMode last changed, measured against the switch delay in render.
     */
    private var modeSince = 0L
    private var shown = "live"
    /**
     * Index of the ranking group on screen, kept in range by renderRank.
     */
    private var group = 0
    /**
     * 0 means the rotation timer has not started; renderRank sets it on its first call.
     */
    private var groupSince = 0L
    /**
     * Pixels moved per 50 ms scroller step, copied from Prefs in onResume.
     */
    private var scrollSpeed = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_board)
        // A scoreboard TV must not dim or lock while results run.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Full-screen immersive mode hides status and navigation bars so the table gets the whole
        // screen.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        prefs = Prefs(this)
        // Extras from PairActivity take priority; without them the saved pairing is used, e.g.
        // when the activity is recreated with no extras.
        baseUrl = intent?.getStringExtra("baseUrl") ?: prefs.baseUrl
        token = intent?.getStringExtra("token") ?: prefs.token
        tvTitle = findViewById(R.id.tvTitle)
        tvClub = findViewById(R.id.tvClub)
        tvLocalTime = findViewById(R.id.tvLocalTime)
        tvStatus = findViewById(R.id.tvStatus)
        tvMode = findViewById(R.id.tvMode)
        tvSession = findViewById(R.id.tvSession)
        tvState = findViewById(R.id.tvState)
        tvClock = findViewById(R.id.tvClock)
        tvNotice = findViewById(R.id.tvNotice)
        tvEmpty = findViewById(R.id.tvEmpty)
        liveArea = findViewById(R.id.liveArea)
        rankArea = findViewById(R.id.rankArea)
        rowsBox = findViewById(R.id.rowsBox)
        headerBox = findViewById(R.id.headerBox)
        rows = findViewById(R.id.rows)
        rankTabs = findViewById(R.id.rankTabs)
        rankBox = findViewById(R.id.rankBox)
        scroll = findViewById(R.id.scroll)

        // Started for a result so onActivityResult can see RESULT_FIRST_USER when the user asks to
        // search for the PC again.
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivityForResult(Intent(this, SettingsActivity::class.java), REQ_SETTINGS)
        }
        tvStatus.text = Lang.s("正在连接…", "Connecting…")
        // Posted rather than run directly, so the first tick runs after onResume has set theme and
        // face.
        handler.post(tick)
        handler.post(scroller)
    }

    /** 设置页改过的东西回来后生效（语言也一样）。 */
    override fun onResume() {
        super.onResume()
        // Set before any text below is chosen, since Lang.s picks by this flag.
        Lang.en = prefs.language == "en"
        theme = Themes.byId(prefs.themeId)
        // The name "orbitron" loads a bundled font file and falls back to the default face if the
        // asset cannot be read; any other value is treated as a system family name.
        val base = if (prefs.fontFamily == "orbitron") {
            try { Typeface.createFromAsset(assets, "fonts/Orbitron-Bold.ttf") } catch (e: Exception) { Typeface.DEFAULT }
        } else Typeface.create(prefs.fontFamily, Typeface.NORMAL)
        // Bold is applied on top of the chosen family, so it works for the bundled font and the
        // system ones alike.
        face = Typeface.create(base, if (prefs.boldFont) Typeface.BOLD else Typeface.NORMAL)
        scrollSpeed = prefs.scrollSpeed
        tvTitle.text = Lang.s("OGL 计时", "OGL Timing")
        findViewById<Button>(R.id.btnSettings).text = Lang.s("设置", "Settings")
        tvEmpty.text = Lang.s("本节还没有成绩", "No results in this session yet")
        val t = theme
        findViewById<View>(R.id.rootBg).setBackgroundColor(t.bg)
        findViewById<View>(R.id.topBar).setBackgroundColor(t.panel)
        findViewById<View>(R.id.accentBar).setBackgroundColor(t.accent)
        findViewById<View>(R.id.accentLine).setBackgroundColor(t.accent)
        findViewById<View>(R.id.localClockBox).background = shape(R.drawable.bg_card, t.card)
        headerBox.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(t.headerTop, t.headerBottom))
        tvTitle.setTextColor(t.accent)
        tvClub.setTextColor(t.titleName)
        tvLocalTime.setTextColor(t.accent3)
        tvMode.setTextColor(t.titleFg)
        tvSession.setTextColor(t.text)
        tvState.setTextColor(t.accent2)
        tvClock.setTextColor(t.accent3)
        tvNotice.setTextColor(t.accent)
        tvEmpty.setTextColor(t.dim)
        // Redraws at once with the new settings when a board is already held; before the first
        // fetch render returns without drawing.
        render()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 设置页选了"重新搜索电脑"：成绩页也关掉
        if (requestCode == REQ_SETTINGS && resultCode == RESULT_FIRST_USER) finish()
    }

    override fun onDestroy() {
        // Cleared first so worker threads that finish later do nothing, then the handler drops the
        // pending tick and scroller.
        running = false
        handler.removeCallbacksAndMessages(null)
        voice?.release()
        super.onDestroy()
    }

    /** 每秒：本地时间、拉成绩、画面切换与分组轮播。 */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            // Updated every tick even while the PC is unreachable.
            tvLocalTime.text = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            // Asynchronous: the render below uses the previous board, which keeps the switch delay
            // and group rotation advancing even when the fetch fails.
            fetch()
            if (board != null) render()
            // Scheduled one second after this run finishes, not at a fixed rate.
            handler.postDelayed(this, 1000)
        }
    }

    /** 行数超出屏幕时自动向下滚，到底回顶部。 */
    private val scroller = object : Runnable {
        override fun run() {
            if (!running) return
            // How far the content extends below the viewport; e.g. rows 1500 px in a 1000 px
            // scroll gives 500, which at speed 2 is 250 steps of 50 ms, 12.5 s to the bottom.
            val over = rows.height - scroll.height
            if (scrollSpeed > 0 && over > 0) {
                // Once the bottom is reached it jumps back to the top instead of reversing; speed
                // 0 or content that fits leaves the view where it is.
                if (scroll.scrollY >= over) scroll.scrollTo(0, 0) else scroll.scrollBy(0, scrollSpeed)
            }
            handler.postDelayed(this, 50)
        }
    }

    private fun fetch() {
        if (fetching) return
        fetching = true
        Thread {
            // The token is URL-encoded so any character in it survives as a query parameter; the
            // call blocks this worker thread for up to 3000 ms.
            val r = Http.getJson("$baseUrl/api/tv/board?token=${URLEncoder.encode(token, "UTF-8")}", 3000)
            if (!running) return@Thread
            runOnUiThread {
                // Reset on the UI thread, where it is also checked, so the next tick may start a
                // new request.
                fetching = false
                if (!running) return@runOnUiThread
                // The body is parsed only on HTTP 200; unparseable JSON becomes null and is
                // handled like a lost connection.
                val j = if (r.code == 200) try { JSONObject(r.body) } catch (e: Exception) { null } else null
                when {
                    // A refused token is checked before anything else and ends the board.
                    r.code == 401 || r.code == 403 -> backToPair()
                    j != null -> onBoard(j)
                    else -> {
                        tvStatus.text = Lang.s("● 连接中断，显示上次数据", "● Connection lost, showing last data")
                        tvStatus.setTextColor(theme.timeTotal)
                    }
                }
            }
        }.start()
    }

    /** 电脑不认这台电视了：清掉令牌，回配对页重新搜索。 */
    private fun backToPair() {
        // Stops the tick loop before leaving so no further fetch is made with the cleared token.
        running = false
        prefs.clearPair()
        // forceRescan makes PairActivity search again instead of reusing a pairing.
        startActivity(Intent(this, PairActivity::class.java).putExtra("forceRescan", true))
        finish()
    }

    private fun onBoard(j: JSONObject) {
        board = j
        tvStatus.text = Lang.s("● 已连接", "● Connected")
        tvStatus.setTextColor(theme.timeBest)
        // A board without a mode field counts as live.
        val mode = j.optString("mode", "live")
        if (mode != boardMode) {
            // 第一次拿到数据时直接显示电脑端的模式
            if (boardMode.isEmpty()) shown = mode
            boardMode = mode
            // Restarted only on a real change, so repeated boards with the same mode do not push
            // the switch back.
            modeSince = SystemClock.uptimeMillis()
        }
        loadLogo(j.optString("logo"))
        // With voice off, lastSeq does not move, so turning voice on later announces any items
        // still listed with a higher seq.
        if (prefs.voiceOn) announce(j.optJSONObject("announce"))
        render()
    }

    private fun announce(a: JSONObject?) {
        // No announce object or no items array means nothing to do.
        val items = a?.optJSONArray("items") ?: return
        val list = ArrayList<Pair<Long, String>>()
        for (i in 0 until items.length()) {
            val it = items.optJSONObject(i) ?: continue
            val seq = it.optLong("seq")
            // Items at or below lastSeq were already handed over; a missing seq reads as 0 and is
            // never announced.
            if (seq > lastSeq) list.add(seq to it.optString("text"))
        }
        if (list.isEmpty()) return
        // E.g. lastSeq 2 with items 1, 2, 3 keeps only 3, and lastSeq becomes 3, so the next board
        // with the same list announces nothing.
        lastSeq = list.maxOf { it.first }
        // Created only when there is something to announce.
        val v = voice ?: VoiceAnnouncer(this).also { voice = it }
        // Passes the PC's flush flag, its rate (2 when absent) and baseUrl along with the new
        // items.
        v.onItems(list, a.optBoolean("flush"), a.optInt("rate", 2), baseUrl)
    }

    /** 俱乐部 logo：每个路径只拉一次，显示在名字左边。 */
    private fun loadLogo(path: String) {
        // Also covers the very first board without a logo, since logoPath starts empty.
        if (path == logoPath) return
        logoPath = path
        if (path.isEmpty()) { tvClub.setCompoundDrawables(null, null, null, null); return }
        // A path starting with http is used as given; anything else is taken as relative to the
        // PC's address.
        val url = if (path.startsWith("http")) path else baseUrl + path
        Thread {
            // A failed download or undecodable image leaves the club name without a logo, and
            // logoPath is already set, so it is retried only after the path changes.
            val bytes = Http.getBytes(url) ?: return@Thread
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@Thread
            runOnUiThread {
                // Drops a bitmap whose path was replaced while it downloaded.
                if (!running || path != logoPath) return@runOnUiThread
                val d = BitmapDrawable(resources, bmp)
                // The logo is scaled to 1.6 times the club text height and keeps its aspect ratio:
                // a 40 px text size gives 64 px, so a 200×100 image is drawn 128×64.
                val h = (tvClub.textSize * 1.6f).toInt()
                // maxOf(1, …) guards against a zero bitmap height.
                d.setBounds(0, 0, h * bmp.width / maxOf(1, bmp.height), h)
                tvClub.setCompoundDrawables(d, null, null, null)
            }
        }.start()
    }

    private fun render() {
        // Nothing is drawn before the first successful board.
        val j = board ?: return
        val now = SystemClock.uptimeMillis()
        // View mode 1 forces live and 2 forces ranking; otherwise the PC's mode is followed, but
        // only after it has held for the switch delay. E.g. with a 3 s delay, a change to rank
        // seen at t keeps live at t+1 and t+2 and switches at the tick at or after t+3.
        shown = when (prefs.viewMode) {
            1 -> "live"
            2 -> "rank"
            else -> if (boardMode != shown && now - modeSince >= prefs.switchDelaySec * 1000L) boardMode else shown
        }
        val rank = shown == "rank"
        // The Auto prefix tells viewers the screen follows the PC.
        val auto = if (prefs.viewMode == 0) Lang.s("自动 · ", "Auto · ") else ""
        tvMode.text = auto + if (rank) Lang.s("排位榜", "Ranking") else Lang.s("实时成绩", "Live")
        liveArea.visibility = if (rank) View.GONE else View.VISIBLE
        rankArea.visibility = if (rank) View.VISIBLE else View.GONE
        tvClub.text = j.optString("club")
        // A missing groups array is drawn as an empty ranking.
        if (rank) renderRank(j.optJSONArray("groups") ?: JSONArray(), now) else renderLive(j)
    }

    private fun renderLive(j: JSONObject) {
        tvSession.text = j.optString("session")
        tvState.text = j.optString("state")
        tvClock.text = j.optString("clock")
        val notice = j.optString("notice")
        tvNotice.text = notice
        // The notice line takes no space when the PC sends no notice.
        tvNotice.visibility = if (notice.isEmpty()) View.GONE else View.VISIBLE
        val data = j.optJSONArray("rows") ?: JSONArray()
        // An empty session shows the placeholder text instead of an empty table.
        tvEmpty.visibility = if (data.length() == 0) View.VISIBLE else View.GONE
        rowsBox.visibility = if (data.length() == 0) View.GONE else View.VISIBLE
        // Header and rows are rebuilt on every render, so column, size and spacing changes appear
        // on the next redraw.
        fillHeader(headerBox, prefs.fontSizeSp)
        fillRows(rows, data, prefs.fontSizeSp, prefs.lineSpacing)
    }

    /** 分组排位：标签页标出当前组，每 rankGroupSwitchSec 秒换下一组（0 不换）。 */
    private fun renderRank(groups: JSONArray, now: Long) {
        val n = groups.length()
        val every = prefs.rankGroupSwitchSec * 1000L
        // The first ranking render starts the rotation timer.
        if (groupSince == 0L) groupSince = now
        // Steps one group per interval and only when there are two or more groups; e.g. every 5000
        // ms with groupSince 10000 and now 15000 moves to the next group and restarts the timer.
        if (every > 0 && n > 1 && now - groupSince >= every) { group++; groupSince = now }
        // Wraps after the last group and pulls the index back into range when the PC sends fewer
        // groups; with no groups it is left as is.
        if (n > 0) group %= n
        // Tabs are recreated every render so names and the highlighted tab follow the latest
        // board.
        rankTabs.removeAllViews()
        for (i in 0 until n) {
            val chip = TextView(this)
            chip.text = groups.optJSONObject(i)?.optString("name") ?: ""
            chip.textSize = prefs.rankFontSp
            chip.setPadding(24, 8, 24, 8)
            chip.setTextColor(if (i == group) theme.badgeText else theme.dim)
            chip.background = getDrawable(R.drawable.bg_chip)
            // Selected state lets the chip drawable mark the current group, alongside the text
            // color above.
            chip.isSelected = i == group
            rankTabs.addView(chip, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = 12 })
        }
        rankBox.removeAllViews()
        // Without groups the tab strip and ranking area stay empty, with no header.
        if (n == 0) return
        val header = LinearLayout(this)
        header.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(theme.headerTop, theme.headerBottom))
        fillHeader(header, prefs.rankFontSp)
        rankBox.addView(header)
        val body = LinearLayout(this)
        body.orientation = LinearLayout.VERTICAL
        // Only the current group's rows are shown; a group without rows gives an empty body under
        // the header.
        fillRows(body, groups.optJSONObject(group)?.optJSONArray("rows") ?: JSONArray(), prefs.rankFontSp, prefs.rankLineSpacing)
        rankBox.addView(body)
    }

    /**
     * Every column is shown unless its preference was turned off.
     */
    private fun visibleCols() = cols.filter { prefs.showCol(it.key, true) }

    private fun fillHeader(box: LinearLayout, sizeSp: Float) {
        box.removeAllViews()
        for (c in visibleCols()) {
            val tv = TextView(this, null, 0, R.style.BoardHeaderCell)
            tv.text = Lang.s(c.zh, c.en)
            // Header text is three quarters of the row size, e.g. 32 sp rows get 24 sp headers.
            tv.textSize = sizeSp * 0.75f
            tv.setTextColor(theme.headerFg)
            // Same weights as fillRows, so header cells line up with the cells beneath them.
            box.addView(tv, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, c.weight))
        }
    }

    private fun fillRows(box: LinearLayout, data: JSONArray, sizeSp: Float, spacing: Float) {
        box.removeAllViews()
        val t = theme
        // Computed once per call; this local shadows the shown field.
        val shown = visibleCols()
        for (i in 0 until data.length()) {
            // Non-object entries are skipped, but the index still advances, so striping counts
            // them.
            val r = data.optJSONObject(i) ?: continue
            val row = LinearLayout(this)
            row.gravity = android.view.Gravity.CENTER_VERTICAL
            // Even and odd rows alternate backgrounds by position in the data.
            row.background = if (i % 2 == 0) shape(R.drawable.bg_row_even, t.rowEven) else shape(R.drawable.bg_row_odd, t.rowOdd)
            for (c in shown) {
                val tv = TextView(this)
                tv.text = r.optString(c.key)
                tv.textSize = sizeSp
                tv.typeface = face
                tv.setLineSpacing(0f, spacing)
                tv.gravity = android.view.Gravity.CENTER
                tv.setPadding(4, 4, 4, 4)
                // Columns without their own theme color, such as gap and car before its badge,
                // fall back to the dim color.
                tv.setTextColor(when (c.key) {
                    "name" -> t.nameFg
                    "laps" -> t.laps
                    "cur" -> t.timeCur
                    "last" -> t.timeLast
                    "best" -> t.timeBest
                    "total" -> t.timeTotal
                    else -> t.dim
                })
                // Positions 1 to 3 get gold, silver and bronze badges; any other or non-numeric
                // rank (read as 0) gets the plain card badge.
                if (c.key == "rank") {
                    val pos = r.optInt("rank")
                    val medal = when (pos) { 1 -> t.gold; 2 -> t.silver; 3 -> t.bronze; else -> 0 }
                    tv.background = shape(R.drawable.bg_rank_badge, if (medal != 0) medal else t.card)
                    tv.setTextColor(if (medal != 0) t.badgeText else t.text)
                } else if (c.key == "car") {
                    // The car badge becomes a two-color gradient with a 2 px border on top of the
                    // themed base shape.
                    val d = shape(R.drawable.bg_car_badge, t.carFrom)
                    d.colors = intArrayOf(t.carFrom, t.carTo)
                    d.setStroke(2, t.carBorder)
                    tv.background = d
                    tv.setTextColor(t.carFg)
                }
                // Each cell takes its column weight of the row width, matching the header.
                row.addView(tv, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, c.weight).apply { setMargins(2, 2, 2, 2) })
            }
            box.addView(row)
        }
    }

    /** 资源里的纯色形状，换成主题的颜色。 */
    private fun shape(id: Int, color: Int): GradientDrawable =
        (getDrawable(id)!!.mutate() as GradientDrawable).apply { setColor(color) }

    companion object {
        /**
         * Request code used to recognize the result coming back from SettingsActivity.
         */
        const val REQ_SETTINGS = 1
    }
}
