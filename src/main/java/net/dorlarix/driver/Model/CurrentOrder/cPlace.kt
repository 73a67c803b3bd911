/*
 * Pairs a city with its province; both are required and non-null.
 */
package net.dorlarix.driver.Model.CurrentOrder

data class cPlace(
    var city: cCity,
    var province: cProvince
)
