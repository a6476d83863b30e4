/*
 * Keeps the TV's pairing, identity and display settings in one private SharedPreferences file.
 * Each key is a property whose getter supplies the default and whose setter saves asynchronously
 * with apply. Several setters clamp their input, so an out-of-range value is saved at the nearest
 * bound; for example, setting rankGroupSwitchSec to 500 stores 300. resetDisplay removes display
 * keys so their getters fall back to defaults, and it leaves the pairing keys and deviceId in
 * place.
 */
package com.evtatix.tv

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.util.UUID

/** Persisted settings: the server address, the pairing token, and display options. */
class Prefs(ctx: Context) {
    /**
     * Every property reads and writes this one file. apply queues the disk write, but a later get
     * on the same SharedPreferences already returns the new value.
     */
    private val sp: SharedPreferences = ctx.getSharedPreferences("evtatix_tv", Context.MODE_PRIVATE)

    // Last entered pairing code. Not cleared by clearPair.
    var lastCode: String
        get() = sp.getString("lastCode", "") ?: ""
        set(v) = sp.edit().putString("lastCode", v).apply()
    /**
     * Server base address; it is empty until savePair or this setter stores one.
     */
    var baseUrl: String
        get() = sp.getString("baseUrl", "") ?: ""
        set(v) = sp.edit().putString("baseUrl", v).apply()
    /**
     * clearPair removes only this key, so baseUrl stays and this getter then returns an empty
     * string.
     */
    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) = sp.edit().putString("token", v).apply()

    /** Which view to show; defaults to 0. */
    var viewMode: Int
        get() = sp.getInt("viewMode", 0)
        set(v) = sp.edit().putInt("viewMode", v).apply()

    /** TV color theme id. Local to this TV; defaults to "racing-dark". */
    var themeId: String
        get() = sp.getString("themeId", "racing-dark") ?: "racing-dark"
        set(v) = sp.edit().putString("themeId", v).apply()

    /** Scoreboard font family; defaults to "orbitron". */
    var fontFamily: String
        get() = sp.getString("fontFamily", "orbitron") ?: "orbitron"
        set(v) = sp.edit().putString("fontFamily", v).apply()

    /** Bold the scoreboard text. Default off. */
    var boldFont: Boolean
        get() = sp.getBoolean("boldFont", false)
        set(v) = sp.edit().putBoolean("boldFont", v).apply()

    /** App language code; defaults to zh. */
    var language: String
        get() = sp.getString("language", "zh") ?: "zh"
        set(v) = sp.edit().putString("language", v).apply()

    /** 分组轮播间隔（秒，限制在 0..300）。 */
    var rankGroupSwitchSec: Int
        get() = sp.getInt("rankGroupSwitchSec", 0)
        set(v) = sp.edit().putInt("rankGroupSwitchSec", v.coerceIn(0, 300)).apply()

    /** 排位板行距（倍率，限制在 0.8..2.0）。 */
    var rankLineSpacing: Float
        get() = sp.getFloat("rankLineSpacing", 1.1f)
        set(v) = sp.edit().putFloat("rankLineSpacing", v.coerceIn(0.8f, 2.0f)).apply()

    /** 排位板字号（sp）；默认 16，限制在 8..40。 */
    var rankFontSp: Float
        get() = sp.getFloat("rankFontSp", 16f)
        set(v) = sp.edit().putFloat("rankFontSp", v.coerceIn(8f, 40f)).apply()

    /** 自动切换延迟（秒，限制在 0..180）。 */
    var switchDelaySec: Int
        get() = sp.getInt("switchDelaySec", 2)
        set(v) = sp.edit().putInt("switchDelaySec", v.coerceIn(0, 180)).apply()

    /** Scoreboard text size in sp. */
    var fontSizeSp: Float
        get() = sp.getFloat("fontSizeSp", 24f)
        set(v) = sp.edit().putFloat("fontSizeSp", v).apply()

    /** 屏幕上行距倍率（默认 1.0）。 */
    var lineSpacing: Float
        get() = sp.getFloat("lineSpacing", 1.0f)
        set(v) = sp.edit().putFloat("lineSpacing", v).apply()

    /** 自动滚屏速度（默认 0）。 */
    var scrollSpeed: Int
        get() = sp.getInt("scrollSpeed", 0)
        set(v) = sp.edit().putInt("scrollSpeed", v).apply()

    /** 语音播报开关（默认关）。 */
    var voiceOn: Boolean
        get() = sp.getBoolean("voiceOn", false)
        set(v) = sp.edit().putBoolean("voiceOn", v).apply()

    /**
     * Column visibility is stored per key with a col_ prefix. def is returned until setShowCol has
     * written that key, so each caller chooses its own default.
     */
    fun showCol(key: String, def: Boolean): Boolean = sp.getBoolean("col_$key", def)
    fun setShowCol(key: String, v: Boolean) = sp.edit().putBoolean("col_$key", v).apply()

    /** Restore every local display setting to its default (pairing/url untouched). */
    fun resetDisplay() {
        // Removing keys rather than writing values lets each getter's default apply again; for
        // example, rankFontSp reads back as 16 and switchDelaySec as 2. viewMode, baseUrl, token,
        // lastCode and deviceId are not in this list and keep their values.
        sp.edit()
            .remove("themeId").remove("fontSizeSp").remove("lineSpacing")
            .remove("scrollSpeed").remove("voiceOn")
            .remove("fontFamily")
            .remove("boldFont")
            .remove("language")
            .remove("switchDelaySec")
            .remove("rankFontSp").remove("rankLineSpacing").remove("rankGroupSwitchSec")
            .apply()
        // Only these nine column keys are cleared; a col_ key under any other name survives the
        // reset.
        for (k in listOf("rank","car","name","laps","cur","last","best","total","gap"))
            sp.edit().remove("col_$k").apply()
    }

    /** Stable identifier for this TV, persisted across restarts. */
    val deviceId: String by lazy { resolveDeviceId(ctx) }
    /** Device display name built from the model or brand. */
    val deviceName: String = buildName()

    /**
     * Both values go into a single edit, so they are applied together.
     */
    fun savePair(url: String, tok: String) {
        sp.edit().putString("baseUrl", url).putString("token", tok).apply()
    }
    fun clearPair() { sp.edit().remove("token").apply() }

    /**
     * Runs once, when Prefs is constructed, because deviceName is a plain initialized property.
     */
    private fun buildName(): String {
        val model = (Build.MODEL ?: "").trim()
        val brand = (Build.BRAND ?: "").trim()
        // The model is used when it is non-blank after trimming, otherwise the brand; the Chinese
        // fallback appears only when both are blank.
        val name = if (model.isNotEmpty()) model else brand
        // The result is cut to 24 characters, so a 30-character model name keeps its first 24.
        return (name.ifEmpty { "电视" }).take(24)
    }

    /**
     * Reached only through the lazy deviceId, so it runs at most once per Prefs instance.
     */
    private fun resolveDeviceId(ctx: Context): String {
        val saved = sp.getString("deviceId", "") ?: ""
        // Once an ID has been saved, ANDROID_ID is not read again.
        if (saved.isNotEmpty()) return saved
        // Prefer ANDROID_ID; fall back to a fresh UUID when unavailable or it's
        // the well-known bogus value some devices report.
        var id = try {
            @Suppress("HardwareIds")
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) { "" }
        // A generated ID is 32 hex characters: a random UUID with its dashes removed.
        if (id.isEmpty() || id == "9774d56d682e549c") id = UUID.randomUUID().toString().replace("-", "")
        // Saving the chosen ID keeps it stable, since a fresh UUID would otherwise differ on every
        // run, and a later change in ANDROID_ID does not replace it.
        sp.edit().putString("deviceId", id).apply()
        return id
    }
}
