/*
 * Wraps one package label; two packages with equal labels compare equal.
 */
package net.dorlarix.driver.Model.Order

data class osPackage(var label: String)
