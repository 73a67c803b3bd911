/*
 * Carries commission data: a string id, an integer type, a Float amount and a whole-number Int
 * percentage.
 */
package net.dorlarix.driver.Model.CurrentOrder

data class cCommission(
        var _id: String,
        var type: Int,
        var amount: Float,
        var percentage: Int) {
}
