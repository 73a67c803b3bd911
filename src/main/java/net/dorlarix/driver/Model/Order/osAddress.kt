/*
 * Groups a string _id and address text with an osPlace and osLocation.
 */
package net.dorlarix.driver.Model.Order

data class osAddress (var _id : String , var address : String , var place : osPlace , var location : osLocation)
