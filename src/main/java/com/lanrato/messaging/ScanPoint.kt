/*
 * A point in either normalized image space (0 to 1 on both axes, from the top left) or view
 * pixels, depending on who holds it; equality compares both coordinates.
 */
package com.lanrato.messaging

data class ScanPoint(val x: Float, val y: Float)
