/*
 * Bundles identity strings with nested license, plate and fleet records; every field is non-null,
 * so each must be supplied.
 */
package net.dorlarix.driver.Model.Profile

data class VerifyDriverDetail (
    var mobile: String,
    var national_id: String,
    var first_name: String,
    var lastname: String,
    var driving_license: vDrivingLicense,
    var plate_number: vPlateNumber,
    var fleet: vFleet
)
