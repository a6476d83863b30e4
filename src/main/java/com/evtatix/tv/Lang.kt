/*
 * Chooses between Chinese and English text for a label from one shared flag.
 */
package com.evtatix.tv

/**
 * Runtime en/zh string selector. Kept volatile so that a change made on one
 * thread is seen by the others.
 */
object Lang {
    @Volatile var en: Boolean = false
    fun s(zh: String, eng: String): String = if (en) eng else zh
}
