/*
 * Groups a payment's method code, driver share, user price and commission list.
 */
package net.dorlarix.driver.Model.CurrentOrder

import java.util.ArrayList

data class cPayment(
    var method: Int,
    var driverShare: Int,
    var userPrice: Int,
    var commissions: ArrayList<cCommission>
)
