/*
 * Holds a city's numeric id and name, compared by value.
 */
package net.dorlarix.driver.Model.Order

data class City(
    var id: Int,
    var name: String
)
