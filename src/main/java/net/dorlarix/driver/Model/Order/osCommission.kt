/*
 * Holds a commission's string _id, Int type code, Float amount and Int percentage.
 */
package net.dorlarix.driver.Model.Order

data class osCommission (var _id : String , var type : Int , var amount : Float , var percentage : Int)
