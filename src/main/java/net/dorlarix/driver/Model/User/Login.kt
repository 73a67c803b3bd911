/*
 * Pairs a token string with the User record it comes with.
 */
package net.dorlarix.driver.Model.User

data class Login(var token : String , var user : User)
