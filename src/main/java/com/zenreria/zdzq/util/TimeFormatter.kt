package com.zenreria.zdzq.util

/**
 * Minutes are not capped at 59: 3600 gives "60:00".
 */
object TimeFormatter {
    /**
     * Minutes and seconds as "MM:SS"; 2700 gives "45:00", 0 gives "00:00".
     */
    fun format(seconds: Int): String = String.format("%02d:%02d", seconds / 60, seconds % 60)
}
