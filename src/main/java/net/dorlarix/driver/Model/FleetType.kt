/*
 * One fleet type: an id, a label and a Float maximum capacity.
 */
package net.dorlarix.driver.Model

data class FleetType(val id: Int,
                     val label: String,
                     val maximumCapacity: Float)
