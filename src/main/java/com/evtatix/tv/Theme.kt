/*
 * Holds one named color scheme: a lookup id, a display name and thirty color ints that are passed
 * positionally, in this order.
 */
package com.evtatix.tv

// 主题配色，按 id 选用
class Theme(
    val id: String,
    val name: String,
    val bg: Int, val panel: Int, val card: Int, val rowEven: Int, val rowOdd: Int,
    val headerTop: Int, val headerBottom: Int, val border: Int,
    val text: Int, val dim: Int, val muted: Int,
    val accent: Int, val accent2: Int, val accent3: Int, val gold: Int, val silver: Int, val bronze: Int,
    val timeCur: Int, val timeLast: Int, val timeBest: Int, val timeTotal: Int, val laps: Int,
    val nameFg: Int,
    val carFrom: Int, val carTo: Int, val carBorder: Int, val carFg: Int,
    val headerFg: Int, val titleName: Int, val titleFg: Int
) {
    /**
     * Badge text reuses the background color, so badges in each theme show their text in its bg
     * color.
     */
    val badgeText get() = bg
}
