/*
 * Combines a wCity and a wProvince into one destination value.
 */
package net.dorlarix.driver.Model.Works

data class wDestination(
    var city: wCity,
    var province: wProvince
)
