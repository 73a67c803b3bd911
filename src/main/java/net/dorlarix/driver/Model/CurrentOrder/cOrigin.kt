/*
 * Holds an order's origin end, shaped exactly like the destination: contacts plus an address.
 */
package net.dorlarix.driver.Model.CurrentOrder

import java.util.ArrayList

data class cOrigin(
    var contacts: ArrayList<cContact>,
    var address: cAddress
)
