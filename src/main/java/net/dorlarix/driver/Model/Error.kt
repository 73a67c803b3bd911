/*
 * Describes one error, with defaults allowing construction without any arguments.
 */
package net.dorlarix.driver.Model

data class Error(
        var message: String = "",
        var path: List<String>? = null,
        var type: String = ""
)
