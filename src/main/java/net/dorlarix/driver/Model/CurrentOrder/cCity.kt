/*
 * Holds a city's name with integer ids for both the city and its province.
 */
package net.dorlarix.driver.Model.CurrentOrder

data class cCity(
        var id: Int,
        var provinceId: Int,
        var name: String) {
}
