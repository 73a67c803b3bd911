/*
 * Describes a provider by three non-null strings; two providers are equal only when name, address
 * and logo all match.
 */
package net.dorlarix.driver.Model.CurrentOrder

data class cBillOfLadingProvider(
    var name: String,
    var address: String,
    var logo: String
) {
}
