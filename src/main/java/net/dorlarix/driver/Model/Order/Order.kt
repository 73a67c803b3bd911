/*
 * Describes one order as Gson fills it from JSON, and each property uses its own name as the key
 * unless annotated.
 */
package net.dorlarix.driver.Model.Order

import com.google.gson.annotations.SerializedName

data class Order(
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
    var origin: Origin,
    var destination: Destination,
    var bill_of_lading_provider: Int,

    var enlisted: Boolean
)
