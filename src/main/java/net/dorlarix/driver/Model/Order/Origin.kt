/*
 * Pairs a City with a Province, and equality and copy cover both mutable properties.
 */
package net.dorlarix.driver.Model.Order

data class Origin(var city : City, var province:Province)
