/*
 * Holds a non-null Float latitude and longitude, unlike the nullable Doubles of eCoordinates.
 */
package net.dorlarix.driver.Model.Order

data class osLocation (var latitude : Float , var longitude : Float)
