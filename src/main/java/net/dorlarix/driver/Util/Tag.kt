/*
 * Log tag strings; RRE and FB hold the same value.
 */
package net.dorlarix.driver.Util

object Tag{

    const val RRE="rrerror"
    const val R="retrofit"

    const val FB="rrerror"
    const val T="123456"

}
