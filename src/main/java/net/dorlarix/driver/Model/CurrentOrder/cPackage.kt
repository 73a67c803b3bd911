/*
 * Wraps one package label; an order keeps a list of these.
 */
package net.dorlarix.driver.Model.CurrentOrder

data class cPackage(
    var label: String
)
