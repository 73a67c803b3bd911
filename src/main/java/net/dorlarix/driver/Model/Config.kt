/*
 * Holds the fleet configuration by wrapping a single FleetObject value.
 */
package net.dorlarix.driver.Model

data class Config(val fleet: FleetObject)
