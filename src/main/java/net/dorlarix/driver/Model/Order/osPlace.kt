/*
 * Pairs a city with its province; neither may be null.
 */
package net.dorlarix.driver.Model.Order

data class osPlace(var city: osCity, var province: osProvince)
