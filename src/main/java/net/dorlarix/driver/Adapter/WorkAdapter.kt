/*
 * Lists freight works in a RecyclerView, filling each item_work row from a wWork. A row shows
 * origin, destination, pickup date, load type, weight in Persian digits, and the share with its
 * currency. Each row also gets a status badge whose color and label come from one of three
 * setStatus helpers. A click on the card hands the work and a numeric status to the Listener
 * supplied by the caller.
 */
package net.dorlarix.driver.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import net.dorlarix.driver.Model.Works.wWork
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.U

/**
 * The listener receives every row click, and the adapter keeps no selection state of its own.
 */
class WorkAdapter(
    val context: Context?,
    val workList: ArrayList<wWork>,
    val listener: WorkAdapter.Listener
) :
    RecyclerView.Adapter<WorkAdapter.WorkViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_work, parent, false)
        return WorkViewHolder(view)
    }

    override fun onBindViewHolder(holder: WorkViewHolder, position: Int) {
        val work = workList[position]
        // Province comes before city, so province A and city B give "A , B".
        holder.txtOrigin?.text = "${work.origin.province.name} , ${work.origin.city.name}"
        holder.txtDate?.text = work.pickup_date
        holder.txtDestination?.text =
            "${work.destination.province.name} , ${work.destination.city.name}"
        holder.txtBarType?.text = work.barType
        holder.txtBarWeight?.text = U.toPersianNumber("${work.weight}")
        holder.txtShare?.text =
            "${U.amountToTomanString(work.share)}${U.currencyToToman(work.currency)}"

        // Canceled is checked before finished, so a work flagged as both is shown canceled with
        // status 0. Finished gives 1 and anything else gives 2.
        val status: Int
        when {
            work.is_canceled -> {
                setStatusCanceled(holder)
                status = 0
            }
            work.is_finished -> {
                setStatusFinished(holder)
                status = 1
            }
            else -> {
                setStatusInComplete(holder)
                status = 2

            }
        }

        // The lambda captures this row's work and status. The listener is replaced on each bind,
        // so a recycled card never reports an earlier row.
        holder.cardBar?.setOnClickListener {
            listener.onClick(work, status)
        }
    }

    override fun getItemCount(): Int {
        return workList.size
    }

    open class WorkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var cardBar: MaterialCardView? = view.findViewById(R.id.cardBar)
        var txtOrigin: TextView? = view.findViewById(R.id.txtOrigin)
        var txtDate: TextView? = view.findViewById(R.id.txtDate)
        var txtDestination: TextView? = view.findViewById(R.id.txtDestination)
        var txtBarType: TextView? = view.findViewById(R.id.txtBarType)
        var txtPrice: TextView? = view.findViewById(R.id.txtPrice)
        var cardWorkStatus: MaterialCardView? = view.findViewById(R.id.cardWorkStatus)
        var txtWorkStatus: TextView? = view.findViewById(R.id.txtWorkStatus)
        var txtBarWeight: TextView? = view.findViewById(R.id.txtBarWeight)
        /**
         * This looks up R.id.txtPrice just like txtPrice, so both fields refer to the same
         * TextView, and the share text is what the price view shows.
         */
        var txtShare: TextView? = view.findViewById(R.id.txtPrice)
    }

    fun setStatusFinished(holder: WorkViewHolder) {
        // Like its two sibling helpers, this throws a NullPointerException through !! when context
        // is null.
        holder.cardWorkStatus?.setCardBackgroundColor(context?.resources?.getColor(R.color.colorGreen)!!)
        holder.txtWorkStatus?.text = "حمل شده"
    }

    fun setStatusCanceled(holder: WorkViewHolder) {
        holder.cardWorkStatus?.setCardBackgroundColor(context?.resources?.getColor(R.color.colorLightGray)!!)
        holder.txtWorkStatus?.text = "لغو شده"
    }

    fun setStatusInComplete(holder: WorkViewHolder) {
        holder.cardWorkStatus?.setCardBackgroundColor(context?.resources?.getColor(R.color.colorBlue)!!)
        holder.txtWorkStatus?.text = "ناتمام"
    }


    interface Listener {
        fun onClick(work: wWork, status: Int)
    }
}
