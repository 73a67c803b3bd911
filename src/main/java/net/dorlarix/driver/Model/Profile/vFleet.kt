/*
 * Holds two integers, an id and a type, nested inside VerifyDriverDetail.
 */
package net.dorlarix.driver.Model.Profile

data class vFleet (
    var id: Int,
    var type: Int
)
