/*
 * Groups a list of fleet types under one fleet's id and label.
 */
package net.dorlarix.driver.Model

data class Fleet(val id: Int,
                 val label: String,
                 val types: List<FleetType>)
