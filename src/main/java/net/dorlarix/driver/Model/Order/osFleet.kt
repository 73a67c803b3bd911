/*
 * Holds a string _id alongside a separate integer id and an integer type.
 */
package net.dorlarix.driver.Model.Order

data class osFleet (var _id : String , var id : Int , var type : Int)
