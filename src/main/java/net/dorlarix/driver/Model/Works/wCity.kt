/*
 * A city given as an integer id paired with its name string.
 */
package net.dorlarix.driver.Model.Works

data class wCity(
    var id: Int,
    var name: String
)
