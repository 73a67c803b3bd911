/*
 * Wraps a single numeric id, which alone decides equality and hashing.
 */
package net.dorlarix.driver.Model.CurrentOrder

data class cStatus(
    var id: Int
)
