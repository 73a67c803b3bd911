/*
 * Single immutable field holding a mobile number string; equality compares that string.
 */
package net.dorlarix.driver.Model.Post

data class LoginPost(val mobile: String)
