/*
 * Mutable record of one work entry, grouping its source order, cargo details, finish and cancel
 * flags, origin, destination and an action.
 */
package net.dorlarix.driver.Model.Works

import com.google.gson.annotations.SerializedName
import net.dorlarix.driver.Model.CurrentOrder.cAction
import net.dorlarix.driver.Model.Order.osOrder

data class wWork(
    var _id: String,
    var order_id: Int,
    var share: Int,
    var currency: String,
    var content: String,
    @SerializedName("content_type")
    var barType: String,
    var original_order: osOrder,
    var weight: Float,
    var pickup_date: String,
    var is_canceled: Boolean,
    var is_finished: Boolean,
    var origin: wOrigin,
    var destination: wDestination,
    var bill_of_lading_provider: Int,
    var action: cAction)
