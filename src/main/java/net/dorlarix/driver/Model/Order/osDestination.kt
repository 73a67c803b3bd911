/*
 * Joins a mutable list of osContact entries with a single osAddress for one destination.
 */
package net.dorlarix.driver.Model.Order

import java.util.ArrayList

data class osDestination (var contacts : ArrayList<osContact> , var address : osAddress)
