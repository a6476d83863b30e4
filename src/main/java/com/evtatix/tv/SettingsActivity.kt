/*
 * Builds the settings screen as a column of focusable buttons, one per setting, in the order the
 * item calls register them. Each item pairs a label with a value function and a click action; a
 * click runs the action, which writes the new value to Prefs, then refresh relabels every button
 * from its value function. Most actions step through a fixed list of choices, wrapping to the
 * first. Leaving with "search again" sets a result that makes BoardActivity close itself.
 */
package com.evtatix.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

/**
 * 设置页：每行一个按钮（遥控器能选中），显示"名称：当前值"，按一下换到下一个值并保存。
 * 返回成绩页后立即生效。
 */
class SettingsActivity : Activity() {

    /** 一行设置：中英文名称、当前值的文字、按下后的动作。 */
    private class Item(val zh: String, val en: String, val value: () -> String, val click: () -> Unit)

    private lateinit var prefs: Prefs
    private lateinit var root: LinearLayout
    /**
     * Created only when the voice test is first pressed, and released in onDestroy.
     */
    private var voice: VoiceAnnouncer? = null
    /**
     * items and buttons are parallel lists: refresh pairs them by index, so they must be added
     * together, as item does.
     */
    private val items = ArrayList<Item>()
    private val buttons = ArrayList<Button>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        prefs = Prefs(this)
        // Set before the first refresh so the labels use the saved language.
        Lang.en = prefs.language == "en"
        root = findViewById(R.id.settingsRoot)

        // Only these families can be chosen; "orbitron" is the name BoardActivity maps to its
        // bundled font.
        val fonts = listOf("orbitron", "sans-serif", "serif", "monospace")
        item("主题", "Theme", { Themes.byId(prefs.themeId).name }) {
            val list = Themes.list
            // Cycles themes in list order; an unknown saved id gives index -1, so the next choice
            // is the first theme.
            prefs.themeId = list[(list.indexOfFirst { it.id == prefs.themeId } + 1) % list.size].id
        }
        item("语言", "Language", { if (prefs.language == "en") "English" else "中文" }) {
            prefs.language = if (prefs.language == "en") "zh" else "en"
            // Updated at once so the refresh after this click relabels the whole screen in the new
            // language.
            Lang.en = prefs.language == "en"
        }
        item("字体", "Font", { prefs.fontFamily }) {
            // A saved family not in the list has index -1, so the next choice is the first entry.
            prefs.fontFamily = fonts[(fonts.indexOf(prefs.fontFamily) + 1) % fonts.size]
        }
        item("粗体", "Bold", { onOff(prefs.boldFont) }) { prefs.boldFont = !prefs.boldFont }
        item("字号", "Text size", { "${prefs.fontSizeSp.toInt()}" }) {
            // next steps to the first larger value: 28 goes to 32, 48 wraps to 16, and an off-list
            // value such as 30 goes to 32.
            prefs.fontSizeSp = next(listOf(16f, 20f, 24f, 28f, 32f, 40f, 48f), prefs.fontSizeSp)
        }
        item("行距", "Line spacing", { "${prefs.lineSpacing}" }) {
            prefs.lineSpacing = next(listOf(1.0f, 1.2f, 1.4f, 1.6f, 1.8f, 2.0f), prefs.lineSpacing)
        }
        item("滚屏速度", "Scroll speed", { "${prefs.scrollSpeed}" }) {
            // Scroll speed 0 turns BoardActivity's auto-scroll off.
            prefs.scrollSpeed = next(listOf(0, 1, 2, 3, 4, 5), prefs.scrollSpeed)
        }
        item("画面", "View", {
            when (prefs.viewMode) { 1 -> Lang.s("只看实时", "Live only"); 2 -> Lang.s("只看排位", "Rank only"); else -> Lang.s("自动", "Auto") }
        }) { prefs.viewMode = (prefs.viewMode + 1) % 3 }
        item("切换延迟（秒）", "Switch delay (s)", { "${prefs.switchDelaySec}" }) {
            prefs.switchDelaySec = next(listOf(0, 2, 5, 10, 30, 60, 120, 180), prefs.switchDelaySec)
        }
        item("分组轮播（秒，0 不换）", "Group rotation (s, 0 = off)", { "${prefs.rankGroupSwitchSec}" }) {
            prefs.rankGroupSwitchSec = next(listOf(0, 5, 10, 15, 30, 60, 120, 300), prefs.rankGroupSwitchSec)
        }
        item("排位字号", "Rank text size", { "${prefs.rankFontSp.toInt()}" }) {
            prefs.rankFontSp = next(listOf(8f, 12f, 16f, 20f, 24f, 28f, 32f, 40f), prefs.rankFontSp)
        }
        item("排位行距", "Rank line spacing", { "${prefs.rankLineSpacing}" }) {
            prefs.rankLineSpacing = next(listOf(0.8f, 1.0f, 1.1f, 1.2f, 1.4f, 1.6f, 1.8f, 2.0f), prefs.rankLineSpacing)
        }
        item("语音播报", "Voice", { onOff(prefs.voiceOn) }) { prefs.voiceOn = !prefs.voiceOn }
        // These keys must match the column keys in BoardActivity, because both read the same
        // showCol preference.
        for ((key, zh, en) in listOf(
            Triple("rank", "名次", "Pos"), Triple("car", "车号", "Kart"), Triple("name", "车手", "Driver"),
            Triple("laps", "圈数", "Laps"), Triple("cur", "当前圈", "Current"), Triple("last", "上一圈", "Last"),
            Triple("best", "最快圈", "Best"), Triple("total", "总时间", "Total"), Triple("gap", "差距", "Gap")
        )) {
            item("显示列 $zh", "Column $en", { onOff(prefs.showCol(key, true)) }) {
                prefs.setShowCol(key, !prefs.showCol(key, true))
            }
        }
        // An empty value makes refresh show the label alone.
        item("语音测试", "Voice test", { "" }) {
            val v = voice ?: VoiceAnnouncer(this).also { voice = it }
            // A false result from test is reported with a toast saying no Chinese voice is
            // available.
            if (!v.test(Lang.s("语音播报测试", "Voice test"))) {
                Toast.makeText(this, Lang.s("这台电视没有可用的中文语音", "No Chinese voice on this TV"), Toast.LENGTH_LONG).show()
            }
        }
        item("恢复默认显示", "Reset display", { "" }) {
            prefs.resetDisplay()
            // Resetting may change the language, so the flag is reread before refresh relabels the
            // buttons.
            Lang.en = prefs.language == "en"
        }
        item("重新搜索电脑", "Search for the PC again", { "" }) {
            startActivity(Intent(this, PairActivity::class.java).putExtra("forceRescan", true))
            // RESULT_FIRST_USER is what BoardActivity checks to finish itself, so the board does
            // not stay behind the new pairing screen.
            setResult(RESULT_FIRST_USER)
            finish()
        }
        refresh()
        // Gives a remote control a starting point on the first button.
        buttons.firstOrNull()?.requestFocus()
    }

    override fun onDestroy() {
        voice?.release()
        super.onDestroy()
    }

    private fun item(zh: String, en: String, value: () -> String, click: () -> Unit) {
        val entry = Item(zh, en, value, click)
        val b = Button(this)
        b.isFocusable = true
        b.isAllCaps = false
        // Refreshing every label after each click keeps rows whose value depends on another
        // setting, such as the language, current.
        b.setOnClickListener { entry.click(); refresh() }
        items.add(entry)
        buttons.add(b)
        root.addView(b, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /** 全部行重写一遍：语言或恢复默认会改动每一行。 */
    private fun refresh() {
        for (i in items.indices) {
            val v = items[i].value()
            // The separator follows the language: a full-width colon in Chinese, ": " in English;
            // an empty value gets no separator.
            buttons[i].text = Lang.s(items[i].zh, items[i].en) + if (v.isEmpty()) "" else Lang.s("：", ": ") + v
        }
    }

    /**
     * Label text for a boolean setting in the current language.
     */
    private fun onOff(b: Boolean) = if (b) Lang.s("开", "On") else Lang.s("关", "Off")

    /** 列表里比当前值大的第一个，到头回到第一个。 */
    private fun <T : Comparable<T>> next(values: List<T>, cur: T): T = values.firstOrNull { it > cur } ?: values[0]
}
