/*
 * Holds a city id, name and provinceId, a plain Int rather than a Province.
 */
package net.dorlarix.driver.Model.Order

data class osCity (var id : Int , var provinceId : Int , var name : String)
