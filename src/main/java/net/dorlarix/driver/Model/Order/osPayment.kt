/*
 * Groups an order's payment method code, driver share, user price and commission list.
 */
package net.dorlarix.driver.Model.Order

import java.util.ArrayList

data class osPayment(
        var method: Int,
        var driverShare: Int,
        var userPrice: Int,
        var commissions: ArrayList<osCommission>)
