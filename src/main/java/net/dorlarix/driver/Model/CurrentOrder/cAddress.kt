/*
 * Pairs an address string and its id with place and location values; every field is non-null.
 */
package net.dorlarix.driver.Model.CurrentOrder

data class cAddress(
    var _id: String,
    var address: String,
    var place: cPlace,
    var location: cLocation
) {
}
