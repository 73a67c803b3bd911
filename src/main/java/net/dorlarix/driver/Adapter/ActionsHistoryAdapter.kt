/*
 * Shows a list of ActionDetail items in a RecyclerView, one item_action_detail row per entry, with
 * each action's label and, when present, its finishing time. Rows are inflated once in
 * onCreateViewHolder and refilled in onBindViewHolder as the list scrolls. The list passed in is
 * read directly by position, so any change to it needs the usual adapter notify call.
 */
package net.dorlarix.driver.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import net.dorlarix.driver.Model.Works.ActionDetail
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.U

class ActionsHistoryAdapter(val context: Context?, val actionsList: ArrayList<ActionDetail>) :
    RecyclerView.Adapter<ActionsHistoryAdapter.WorkViewHolder>() {

    open class WorkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var txtLabel: TextView? = view.findViewById(R.id.txtLabel)
        var txtFinishedAt: TextView? = view.findViewById(R.id.txtDescription)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_action_detail, parent, false)
        return WorkViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return actionsList.size
    }

    override fun onBindViewHolder(holder: WorkViewHolder, position: Int) {
        val actionDetail = actionsList[position]
        holder.txtLabel?.text = actionDetail.label
        // Items without finishedAt clear the date a recycled row may still hold.
        if (actionDetail.finishedAt != null) {
            // The finishedAt string goes through U.getDateFromString, that result goes through
            // U.getJalaliDate, and the row shows the second result.
            holder.txtFinishedAt?.text =
                U.getJalaliDate(U.getDateFromString(actionDetail.finishedAt))
        } else holder.txtFinishedAt?.text = ""
    }
}
