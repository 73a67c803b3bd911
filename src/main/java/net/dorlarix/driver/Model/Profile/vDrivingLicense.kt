/*
 * Pairs a license id, held as text, with an integer grade.
 */
package net.dorlarix.driver.Model.Profile

data class vDrivingLicense (
    var id: String,
    var grade: Int
)
