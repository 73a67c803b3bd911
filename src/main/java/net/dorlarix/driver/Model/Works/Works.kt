/*
 * Maps one page of JSON results: documents fills works and totalDocuments fills totalOrders,
 * beside page counters, a currency and two revenue strings.
 */
package net.dorlarix.driver.Model.Works

import com.google.gson.annotations.SerializedName

data class Works(
    var currentPage: Int,
    @SerializedName("documents")
    var works: ArrayList<wWork>,
    var pageSize: Int,
    @SerializedName("totalDocuments")
    var totalOrders: Int,
    var totalPages: Int,
    var currency:String,
    var current_month_revenue:String,
    var total_revenue:String
)
