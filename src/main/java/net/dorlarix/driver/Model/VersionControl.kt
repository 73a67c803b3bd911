/*
 * Version numbers split into major, minor and patch, with forced and updateAvailable flags, a url
 * and a platform.
 */
package net.dorlarix.driver.Model

data class VersionControl(val forced: Boolean,
                          val updateAvailable: Boolean,
                          val url: String,
                          val platform: String,
                          val major: Int,
                          val minor: Int,
                          val patch: Int
)
