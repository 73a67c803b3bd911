/*
 * Immutable value holder for a bank account's code, city, bank name and holder name.
 */
package net.dorlarix.driver.Model.Post

data class BankInfo(val shebaCode: String, val city: String, val bankName: String, val fullName: String)
