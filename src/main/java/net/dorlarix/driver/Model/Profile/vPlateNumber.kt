/*
 * Splits a plate number into four parts: three integers and one string.
 */
package net.dorlarix.driver.Model.Profile

data class vPlateNumber (
    var part_a: Int,
    var part_b: String,
    var part_c: Int,
    var part_z: Int
)
