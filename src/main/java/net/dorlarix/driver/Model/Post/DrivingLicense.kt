/*
 * Immutable pair of a license id string and an integer grade.
 */
package net.dorlarix.driver.Model.Post

data class DrivingLicense(val id: String, val grade:Int)
