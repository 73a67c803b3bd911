/*
 * Holds one order as a mutable data class that nests its origin, destination, payment, packages,
 * fleet and bill of lading record, with equality and copy over all twelve fields.
 */
package net.dorlarix.driver.Model.Order

import java.util.ArrayList

import net.dorlarix.driver.Model.CurrentOrder.cBillOfLadingInfo

/**
 * Every property is nullable and defaults to null, so an order can be built with no arguments and
 * filled in later.
 */
data class osOrder(var _id: String? = null,
                   var currency: String? = null,
                   var content: String? = null,
                   var origin: osOrigin? = null,
                   var destination: osDestination? = null,
                   var payment: osPayment? = null,
                   var weight: Int? = null,
                   var value: Long? = null,
                   var orderId: Int? = null,
                   var packages: ArrayList<osPackage>? = null,
                   var fleet: osFleet? = null,
                   var billOfLadingInfo: cBillOfLadingInfo? = null)
