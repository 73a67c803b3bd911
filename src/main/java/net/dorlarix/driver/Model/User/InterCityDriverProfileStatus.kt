/*
 * Holds one mutable verified flag for an inter-city driver profile.
 */
package net.dorlarix.driver.Model.User

data class InterCityDriverProfileStatus(var verified : Boolean)
