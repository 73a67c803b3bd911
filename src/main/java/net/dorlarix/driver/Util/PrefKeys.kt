/*
 * Key names for the preferences file that G opens; U.updateUserPref and U.userToken use the same
 * strings as literals.
 */
package net.dorlarix.driver.Util

object PrefKeys {
    const val id = "_id"
    const val username = "username"
    const val mobile = "mobile"
    const val loggedInAt = "loggedInAt"
    const val token = "token"
    const val createdAt = "createdAt"
    const val updatedAt = "updatedAt"
    const val isDriverProfileVerified = "isDriverProfileVerified"
    const val fullName = "name"
    const val fleetList = "fleetList"
}
