/*
 * Latitude and longitude are vars, so one instance can be updated in place.
 */
package net.dorlarix.driver.Model.Post

data class LocationPost(var latitude:Double,var longitude:Double)
