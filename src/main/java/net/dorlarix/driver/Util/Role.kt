/*
 * Holds the role identifier string used for intercity drivers.
 */
package net.dorlarix.driver.Util

object Role{
    const val InterCityDriver="interCityDriver"
}
