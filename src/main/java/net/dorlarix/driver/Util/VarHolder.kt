/*
 * Process-wide mutable flags, both nullable and both starting as false.
 */
package net.dorlarix.driver.Util

object VarHolder {
    var enlisted: Boolean? = false
    var isCurrentOrderActive: Boolean? = false
}
