/*
 * Immutable username and password pair; data class equality compares both fields.
 */
package net.dorlarix.driver.Model.Post

data class VerifyPost(val username: String, val password: String)
