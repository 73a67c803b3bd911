/*
 * Holds a numeric id and a name, compared by value.
 */
package net.dorlarix.driver.Model.CurrentOrder

data class cProvince(
    var id: Int,
    var name: String
)
