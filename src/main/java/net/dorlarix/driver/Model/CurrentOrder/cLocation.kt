/*
 * Stores a single point as latitude and longitude in Float precision.
 */
package net.dorlarix.driver.Model.CurrentOrder

data class cLocation(
    var latitude: Float,
    var longitude: Float
)
