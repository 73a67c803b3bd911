/*
 * Holds one mutable Boolean flag for the inter-city driver role.
 */
package net.dorlarix.driver.Model.User

data class Role(var interCityDriver : Boolean)
