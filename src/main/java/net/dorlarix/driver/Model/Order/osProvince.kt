/*
 * Identifies a province by numeric id and name; equality compares both.
 */
package net.dorlarix.driver.Model.Order

data class osProvince(var id: Int, var name: String)
