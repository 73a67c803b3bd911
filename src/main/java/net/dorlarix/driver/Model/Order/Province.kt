/*
 * Holds a Province's integer id and name; data class equality compares both.
 */
package net.dorlarix.driver.Model.Order

data class Province(var id: Int,var name:String)
