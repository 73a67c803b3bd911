/*
 * Lists orders as tappable cards showing origin, destination, pickup date, load type, weight and
 * share, and opens OrderActivity for the tapped order. onBindViewHolder fills each card and
 * attaches a click listener. The listener puts three extras in the launch intent: the order's
 * original_order as JSON, its enlisted flag and its bar type.
 */
package net.dorlarix.driver.Adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson

import java.util.ArrayList

import net.dorlarix.driver.Activity.Order.OrderActivity
import net.dorlarix.driver.Model.Order.Order
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.U
import net.dorlarix.driver.Util.Intent

class OrderAdapter(val context: Context?, val orderList: ArrayList<Order>) :
    RecyclerView.Adapter<OrderAdapter.BarViewHolder>() {

    open class BarViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var cardBar: MaterialCardView? = view.findViewById(R.id.cardBar)
        var txtOrigin: TextView? = view.findViewById(R.id.txtOrigin)
        var txtDate: TextView? = view.findViewById(R.id.txtDate)
        var txtDestination: TextView? = view.findViewById(R.id.txtDestination)
        var txtBarType: TextView? = view.findViewById(R.id.txtBarType)
        var txtBarWeight: TextView? = view.findViewById(R.id.txtBarWeight)
        var txtShare: TextView? = view.findViewById(R.id.txtShare)
        var cardEnlisted: MaterialCardView? = view.findViewById(R.id.cardEnlisted)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BarViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_order, parent, false)
        return BarViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return orderList.size
    }

    override fun onBindViewHolder(holder: BarViewHolder, position: Int) {
        val bar = orderList[position]
        // Origin and destination each show the province name, a spaced comma, then the city name.
        holder.txtOrigin?.text = "${bar.origin.province.name} , ${bar.origin.city.name}"
        holder.txtDate?.text = bar.pickup_date
        holder.txtDestination?.text =
            "${bar.destination.province.name} , ${bar.destination.city.name}"
        holder.txtBarType?.text = bar.barType
        holder.txtBarWeight?.text = U.toPersianNumber(bar.weight.toString())
        // The share line joins U.amountToTomanString of the amount with U.currencyToToman of the
        // currency, with nothing between them.
        holder.txtShare?.text = U.amountToTomanString(bar.share) + U.currencyToToman(bar.currency)
        toggleCardEnlisted(holder, bar.enlisted)

        // The JSON is built once per bind, outside the listener, and the lambda captures it
        // together with this position's bar.
        val orderJson = Gson().toJson(bar.original_order)
        holder.cardBar?.setOnClickListener {
            // Intent is the project's own net.dorlarix.driver.Util.Intent, not the Android class.
            // The cast needs context to be an Activity and fails when it is null or any other kind
            // of Context.
            val intent = Intent(context as Activity, OrderActivity())
            intent.putExtra("orderJson", orderJson)
            intent.putExtra("enlisted", bar.enlisted)
            intent.putExtra("contentType", bar.barType)
            context.startActivity(intent)
        }
    }

    /**
     * Shows the enlisted badge when visible is true and removes it from layout with GONE
     * otherwise. Both branches are set so a recycled card does not keep an earlier order's badge.
     */
    fun toggleCardEnlisted(holder: BarViewHolder, visible: Boolean) {
        if (visible)
            holder.cardEnlisted?.visibility = View.VISIBLE
        else
            holder.cardEnlisted?.visibility = View.GONE
    }
}
