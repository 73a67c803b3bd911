/*
 * Every field is a nullable var defaulting to null, so instances can start empty and be filled
 * later.
 */
package net.dorlarix.driver.Model.Post

data class VerifyDriverPost(var driverID: String? = null, var vehicleID: String? = null, var accepted:Boolean? = null)
