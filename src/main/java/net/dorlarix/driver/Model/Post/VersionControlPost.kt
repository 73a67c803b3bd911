/*
 * Single immutable version string; equality and copy come from the data class.
 */
package net.dorlarix.driver.Model.Post

data class VersionControlPost(val version: String)
