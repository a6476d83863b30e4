package com.evtatix.tv

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 配对页：优先自动发现局域网里的电脑，找不到再让用户手动输入地址。
 * 找到电脑直接连；已保存过地址就直接进成绩页。
 */
class PairActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var tvStatus: TextView
    private lateinit var tvCode: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvUrl: TextView
    private lateinit var tvDevice: TextView
    private lateinit var rowManual: LinearLayout
    private lateinit var etUrl: EditText
    private lateinit var btnConnect: Button
    private lateinit var btnRescan: Button

    private val handler = Handler(Looper.getMainLooper())
    private var baseUrl = ""
    private var pairCode = ""
    @Volatile private var running = true
    private var polling = false
    private var discovery: ServerDiscovery? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair)
        immersive()

        prefs = Prefs(this)
        // 语言默认中文，设置里选 English 时为 "en"
        Lang.en = prefs.language == "en"
        tvStatus = findViewById(R.id.tvStatus)
        tvCode = findViewById(R.id.tvCode)
        tvHint = findViewById(R.id.tvHint)
        tvUrl = findViewById(R.id.tvUrl)
        tvDevice = findViewById(R.id.tvDevice)
        rowManual = findViewById(R.id.rowManual)
        etUrl = findViewById(R.id.etUrl)
        btnConnect = findViewById(R.id.btnConnect)
        btnRescan = findViewById(R.id.btnRescan)

        // 静态文字
        findViewById<TextView>(R.id.tvTitle).text = Lang.s("OGL 计时", "OGL Timing")
        btnConnect.text = Lang.s("连接", "Connect")
        btnRescan.text = Lang.s("重新搜索", "Rescan")
        tvHint.text = Lang.s(
            "正在自动搜索局域网内的计时电脑，找到后会直接连接，无需配对码。\n如果一直找不到，请确认电视和电脑连在同一个路由器上（同一局域网）。",
            "Searching for the timing PC on your LAN and connecting automatically, no pairing code needed.\nIf nothing is found, make sure the TV and PC are on the same router (same LAN)."
        )
        tvDevice.text = Lang.s("本机：", "This device: ") + prefs.deviceName

        val digit = try {
            Typeface.createFromAsset(assets, "fonts/Orbitron-Bold.ttf")
        } catch (e: Exception) {
            Typeface.DEFAULT_BOLD
        }
        tvCode.typeface = digit

        btnConnect.setOnClickListener {
            var v = etUrl.text?.toString()?.trim() ?: ""
            if (v.isEmpty()) {
                Toast.makeText(
                    this,
                    Lang.s("请输入计时电脑地址，如 http://192.168.1.10:5000", "Enter the timing PC address, e.g. http://192.168.1.10:5000"),
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }
            if (!v.startsWith("http://") && !v.startsWith("https://")) v = "http://$v"
            connectTo(v)
        }
        // 重新搜索：重新自动发现
        btnRescan.setOnClickListener { startDiscovery() }

        // 已保存过、且不是"强制重新搜索"返回 → 直接重连；否则自动搜索
        val forceRescan = intent?.getBooleanExtra("forceRescan", false) == true
        if (!forceRescan && prefs.baseUrl.isNotEmpty()) {
            baseUrl = prefs.baseUrl
            startBoard()
        } else {
            startDiscovery()
        }
    }

    override fun onDestroy() {
        running = false
        try { discovery?.cancel() } catch (e: Exception) {}
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun immersive() {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /** 自动搜索：显示进度，找到第一台就直接连，没找到才露出手动输入。 */
    private fun startDiscovery() {
        polling = false
        pairCode = ""
        tvCode.visibility = View.GONE
        tvHint.visibility = View.GONE
        rowManual.visibility = View.GONE
        tvUrl.text = ""
        tvStatus.text = Lang.s("正在搜索计时电脑…", "Searching for timing PC…")
        try { discovery?.cancel() } catch (e: Exception) {}
        val d = ServerDiscovery(
            this,
            onProgress = { done, total ->
                if (total > 0) tvStatus.text =
                    Lang.s("正在搜索计时电脑… $done/$total", "Searching for timing PC… $done/$total")
            },
            onDone = { servers ->
                if (!running) return@ServerDiscovery
                if (servers.isEmpty()) {
                    showManual("没有自动找到计时电脑，请手动输入电脑地址")
                } else {
                    connectTo(servers[0].baseUrl)
                }
            }
        )
        discovery = d
        val started = try { d.start() } catch (e: Exception) { false }
        if (!started) {
            // 网络不可用：直接露出手动输入框，别干等
            showManual("这台电视好像没有连网，请手动输入电脑地址")
        }
    }

    /** 露出手动输入框（自动搜索没找到时用）。 */
    private fun showManual(msg: String) {
        if (!running) return
        tvStatus.text = msg
        rowManual.visibility = View.VISIBLE
        if (prefs.baseUrl.isNotEmpty()) etUrl.setText(prefs.baseUrl)
        etUrl.requestFocus()
    }

    /** 向电脑登记本设备；已批准就直接进成绩页，否则轮询等待批准。 */
    private fun connectTo(url: String) {
        baseUrl = url.trim().trimEnd('/')
        tvStatus.text = Lang.s("正在连接 $baseUrl", "Connecting to $baseUrl")
        rowManual.visibility = View.GONE
        try { discovery?.cancel() } catch (e: Exception) {}

        Thread {
            val body = JSONObject()
                .put("deviceId", prefs.deviceId)
                .put("deviceName", prefs.deviceName)
                .toString()
            val r = Http.postJson("$baseUrl/api/tv/pair/announce", body)
            if (!running) return@Thread
            runOnUiThread {
                if (!running) return@runOnUiThread
                when {
                    r.code == 200 -> {
                        try {
                            val j = JSONObject(r.body)
                            // 以电脑返回的地址为准
                            val serverUrl = j.optString("serverUrl")
                            if (serverUrl.isNotEmpty()) baseUrl = serverUrl.trimEnd('/')
                            prefs.baseUrl = baseUrl
                            val status = j.optString("status")
                            if (status == "approved") {
                                val tok = j.optString("token")
                                if (tok.isNotEmpty()) { prefs.savePair(baseUrl, tok); tvStatus.text = Lang.s("已连接，正在进入成绩画面…", "Connected, opening timing screen…"); startBoard() }
                                else { tvStatus.text = Lang.s("已连接，正在进入成绩画面…", "Connected, opening timing screen…"); startPoll() }
                            } else {
                                pairCode = j.optString("code")
                                showCode()
                                startPoll()
                            }
                        } catch (e: Exception) {
                            showManual("电脑返回的数据看不懂：" + e.message)
                        }
                    }
                    r.code == 404 -> showManual("已连上电脑，但电脑端没有开启「电视端看成绩」（系统设置里打开）")
                    r.code == 0 -> showManual("$baseUrl${r.body}")
                    else -> showManual("${r.code}，请检查地址")
                }
            }
        }.start()
    }

    /** 展示配对码，等待在电脑上批准。 */
    private fun showCode() {
        tvCode.text = pairCode
        tvCode.visibility = View.VISIBLE
        tvHint.visibility = View.VISIBLE
        tvStatus.text = Lang.s("等待在电脑上批准…（设备已登记）", "Waiting for approval on the PC… (device registered)")
        tvUrl.text = baseUrl
    }

    private fun startPoll() {
        if (polling) return
        polling = true
        pollOnce()
    }

    private fun pollOnce() {
        if (!running || !polling) return
        Thread {
            val url = "$baseUrl/api/tv/pair/status" +
                    "?deviceId=${URLEncoder.encode(prefs.deviceId, "UTF-8")}" +
                    "&code=${URLEncoder.encode(pairCode, "UTF-8")}"
            val r = Http.getJson(url, 3000)
            if (!running) return@Thread
            runOnUiThread {
                if (!running) return@runOnUiThread
                var approved = false
                if (r.code == 200) {
                    try {
                        val j = JSONObject(r.body)
                        if (j.optString("status") == "approved") {
                            val tok = j.optString("token")
                            if (tok.isNotEmpty()) {
                                prefs.savePair(baseUrl, tok)
                                approved = true
                                tvStatus.text = Lang.s("配对成功，正在进入成绩画面…", "Paired, opening timing screen…")
                                startBoard()
                            }
                        }
                    } catch (e: Exception) {}
                }
                if (!approved) {
                    handler.postDelayed({ pollOnce() }, 2000)
                }
            }
        }.start()
    }

    private fun startBoard() {
        polling = false
        val i = Intent(this, BoardActivity::class.java)
        i.putExtra("baseUrl", baseUrl)
        i.putExtra("token", prefs.token)
        startActivity(i)
        finish()
    }
}
