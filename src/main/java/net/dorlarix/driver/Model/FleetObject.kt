/*
 * Wraps the list of Fleet entries held inside a Config.
 */
package net.dorlarix.driver.Model

data class FleetObject(val data: List<Fleet>)
