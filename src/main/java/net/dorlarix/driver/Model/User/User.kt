/*
 * Groups a user's id, name, mobile and timestamp strings with its nested Role, profile status and
 * uBankInfo records.
 */
package net.dorlarix.driver.Model.User

/**
 * Every property is non-nullable and has no default, so each one must be supplied when
 * constructing; the timestamps stay plain strings.
 */
data class User(var roles : Role,
                var _id : String,
                var username : String,
                var mobile : String,
                var createdAt : String,
                var updatedAt : String,
                var loggedInAt : String,
                var fullname : String,
                var interCityDriverProfileStatus : InterCityDriverProfileStatus,
                var bankInfo : uBankInfo)
