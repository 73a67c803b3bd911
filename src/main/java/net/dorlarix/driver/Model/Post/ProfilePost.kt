/*
 * Optional profile fields default to null, except fullname, which is read from the stored "name"
 * preference each time an instance is built.
 */
package net.dorlarix.driver.Model.Post

import net.dorlarix.driver.Util.G

data class ProfilePost(
    val fullname:String? = G.app.pref?.getString("name",""),
    val nationalId:String?=null,
    val driverID: String? =  null,
    val vehicleID: String? = null,
    val drivingLicense: DrivingLicense?=null,
    val bankInfo: BankInfo?=null
)
