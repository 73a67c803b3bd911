/*
 * Single-field value holder wrapping one message string; equality compares that message.
 */
package net.dorlarix.driver.Model.Post

data class EnlistCancelOrderPost(val message:String)
