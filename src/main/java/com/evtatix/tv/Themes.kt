/*
 * Builds the fixed set of selectable color schemes once, converting hex strings to color ints, and
 * resolves a stored theme id to one of them. Lookup never fails: a missing or unknown id gets the
 * first entry.
 */
package com.evtatix.tv

import android.graphics.Color

/**
 * The object is initialized on first access, and every color string is parsed then, so a malformed
 * literal would throw on that first access rather than at lookup.
 */
object Themes {
    /**
     * Color.parseColor takes the #RRGGBB form used throughout and yields a fully opaque int.
     */
    private fun c(hex: String): Int = Color.parseColor(hex)

    /**
     * Arguments are positional and must follow the constructor's order, thirty per theme: five
     * surface colors, three header and border colors, three text tones, six accent and medal
     * colors, five timing colors, the name color, four car colors and three header and title
     * colors. The order of the list matters too, because the first entry is the fallback.
     */
    val list: List<Theme> = listOf(
        // 运动风
        Theme("racing-dark", "运动风",
            c("#0a0a12"), c("#14141f"), c("#1a1a28"), c("#0f0f1a"), c("#161624"),
            c("#222236"), c("#1a1a28"), c("#3a3340"),
            c("#f0f0f5"), c("#a0a0b8"), c("#6b6b80"),
            c("#FF5722"), c("#FF9800"), c("#FFC107"), c("#FFD700"), c("#C0C0C0"), c("#CD7F32"),
            c("#FFEE58"), c("#F0F0F5"), c("#66BB6A"), c("#EF5350"), c("#FF9800"),
            c("#F0F0F5"),
            c("#1E88E5"), c("#1565C0"), c("#42A5F5"), c("#FFFFFF"),
            c("#F0F0F5"), c("#FFC107"), c("#A0A0B8")),
        // 科技风
        Theme("tech-cyber", "科技风",
            c("#050d18"), c("#0a1628"), c("#0f1f36"), c("#0a1828"), c("#0e1e34"),
            c("#14344c"), c("#0c2438"), c("#1a3a4e"),
            c("#e0f7ff"), c("#80cbc4"), c("#4a6b8a"),
            c("#00e5ff"), c("#00b8d4"), c("#18ffff"), c("#ffd740"), c("#b0bec5"), c("#ff9100"),
            c("#00e676"), c("#e0f7ff"), c("#18ffff"), c("#ff8a80"), c("#ffd740"),
            c("#e0f7ff"),
            c("#1E88E5"), c("#1565C0"), c("#42A5F5"), c("#FFFFFF"),
            c("#00e5ff"), c("#00e5ff"), c("#80cbc4")),
        // 活力风
        Theme("light-vibrant", "活力风",
            c("#f1f5f9"), c("#FFFFFF"), c("#FFFFFF"), c("#FFFFFF"), c("#F8FAFC"),
            c("#F8FAFC"), c("#F1F5F9"), c("#CBD5E1"),
            c("#0f172a"), c("#475569"), c("#475569"),
            c("#FF6B35"), c("#FF8C42"), c("#FFB347"), c("#F59E0B"), c("#94A3B8"), c("#D97706"),
            c("#6B21A8"), c("#0F172A"), c("#10B981"), c("#EF4444"), c("#6B21A8"),
            c("#0F172A"),
            c("#3B82F6"), c("#2563EB"), c("#60A5FA"), c("#FFFFFF"),
            c("#0F172A"), c("#FF6B35"), c("#475569")),
        // 霓虹风
        Theme("neon-apex", "霓虹风",
            c("#05070f"), c("#0a1026"), c("#121b3d"), c("#0a1026"), c("#0d1530"),
            c("#16204a"), c("#101838"), c("#26346b"),
            c("#eaf6ff"), c("#9db4de"), c("#7387b3"),
            c("#00e5ff"), c("#8b5cff"), c("#ff3ea5"), c("#ffd75e"), c("#c9d6ff"), c("#f0a068"),
            c("#00ff9d"), c("#eaf6ff"), c("#00e5ff"), c("#ff7a94"), c("#ffd75e"),
            c("#eaf6ff"),
            c("#2e5bff"), c("#1e3fb8"), c("#00e5ff"), c("#FFFFFF"),
            c("#00e5ff"), c("#00e5ff"), c("#9db4de")),
        // 熔岩风
        Theme("lava-rush", "熔岩风",
            c("#150a05"), c("#261208"), c("#2e1b0e"), c("#261208"), c("#221307"),
            c("#4a2a12"), c("#33200f"), c("#53301a"),
            c("#fff3e8"), c("#d9b48f"), c("#b5966f"),
            c("#ff7a18"), c("#ffb800"), c("#ff3d2e"), c("#ffd700"), c("#d7dce5"), c("#e8915a"),
            c("#8aff4d"), c("#fff3e8"), c("#ffb800"), c("#ff7a5c"), c("#ffd700"),
            c("#fff3e8"),
            c("#ff7a18"), c("#e14e00"), c("#ffb800"), c("#FFFFFF"),
            c("#ffb800"), c("#ffb800"), c("#d9b48f")),
        // 复古风
        Theme("vintage-racing", "复古风",
            c("#08150f"), c("#10251b"), c("#16352a"), c("#10251b"), c("#122a20"),
            c("#1c4030"), c("#142e22"), c("#2c4d3d"),
            c("#f2e8d5"), c("#a8b8a2"), c("#8fa394"),
            c("#d4af37"), c("#2e6b4f"), c("#b03a2e"), c("#e8c766"), c("#c9cfd6"), c("#c48a5a"),
            c("#8fd14f"), c("#f2e8d5"), c("#d4af37"), c("#ff9a8a"), c("#e8c766"),
            c("#f2e8d5"),
            c("#f7f0dc"), c("#e7d9b4"), c("#c9b986"), c("#12291c"),
            c("#d4af37"), c("#d4af37"), c("#a8b8a2"))
    )

    /**
     * The first matching id wins, so a duplicated id would hide later entries. Example:
     * byId("tech-cyber") returns the second entry, while byId(null) or byId("x") returns
     * "racing-dark".
     */
    fun byId(id: String?): Theme = list.firstOrNull { it.id == id } ?: list[0]
}
