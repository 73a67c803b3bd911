/*
 * Groups everything about one order: the origin and destination ends, status, payment, packages
 * and bill-of-lading info.
 */
package net.dorlarix.driver.Model.CurrentOrder

import java.util.ArrayList

/**
 * Every property is a non-null var, so all fourteen must be supplied when it is built.
 */
data class cOrder(
    var origin: cOrigin,
    var destination: cDestination,
    var type: Int,
    var currency: String,
    var _id: String,
    var content: String,
    var weight: Int,
    var value: Long,
    var status: cStatus,
    var payment: cPayment,
    var packages: ArrayList<cPackage>,
    var pickupDate: String,
    var orderId: Int,
    var billOfLadingInfo: cBillOfLadingInfo
)
