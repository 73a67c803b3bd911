/*
 * Plain mutable holder for a province, keyed by an integer id with a name.
 */
package net.dorlarix.driver.Model.Works

data class wProvince(
    var id: Int,
    var name: String)
