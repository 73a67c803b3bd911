/*
 * Holds a bill-of-lading entry, with a Long id and the date and image kept as plain strings.
 */
package net.dorlarix.driver.Model.CurrentOrder

data class cBillOfLadingInfo(
    var id: Long,
    var date: String,
    var image: String
) {
}
