/*
 * Status metadata with three required strings and a nullable underMaintenance flag.
 */
package net.dorlarix.driver.Model

data class Meta(
        val code: String,
        val description: String,
        val message: String,
        val underMaintenance: Boolean?
)
