/*
 * Plain mutable pair placing a work's start at a city and province.
 */
package net.dorlarix.driver.Model.Works

data class wOrigin(
    var city: wCity,
    var province: wProvince)
