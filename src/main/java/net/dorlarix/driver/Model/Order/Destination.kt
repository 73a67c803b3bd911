/*
 * Pairs a City with a Province, and neither may be null.
 */
package net.dorlarix.driver.Model.Order

data class Destination(
    var city: City,
    var province: Province
)
