/*
 * Mutable profile statistics whose three fields are all nullable, so any of them may be absent.
 */
package net.dorlarix.driver.Model.Profile

data class Stats (
        var rating: Float?,
        var orders_count: Int?,
        var distance_traveled: Float?
)
