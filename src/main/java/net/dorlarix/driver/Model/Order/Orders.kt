/*
 * Holds one page of Order items with paging counts.
 */
package net.dorlarix.driver.Model.Order

import com.google.gson.annotations.SerializedName

data class Orders(
    var currentPage: Int,
    @SerializedName("documents")
    var orders: ArrayList<Order>,
    var pageSize: Int,
    @SerializedName("totalDocuments")
    var totalOrders: Int,
    var totalPages: Int,
    var enlisted: Boolean
)
