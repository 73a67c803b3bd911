/*
 * Holds a latitude and longitude as Doubles, either of which may be null.
 */
package net.dorlarix.driver.Model.Order

data class eCoordinates (var latitude : Double? , var longitude : Double?)
