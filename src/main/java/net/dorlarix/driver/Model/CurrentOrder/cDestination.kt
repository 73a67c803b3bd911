/*
 * Holds an order's destination end: a mutable list of contacts and one address.
 */
package net.dorlarix.driver.Model.CurrentOrder

import java.util.ArrayList

data class cDestination(
    var contacts: ArrayList<cContact>,
    var address: cAddress
)
