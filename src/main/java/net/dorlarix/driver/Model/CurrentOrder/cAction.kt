/*
 * Mutable record of one action; data class equality compares all four fields, the dependency
 * string included.
 */
package net.dorlarix.driver.Model.CurrentOrder

data class cAction(
    var active: Boolean,
    var id: String,
    var label: String,
    var dependency: String
) {
}
