/*
 * Holds a user's bank details as non-nullable mutable strings, nested in User as bankInfo.
 */
package net.dorlarix.driver.Model.User

data class uBankInfo(var _id : String,
                     var shebaCode : String,
                     var bankName : String,
                     var city : String,
                     var fullName : String)
