/*
 * Lists an order's ActionDetail items in rows that each hold a normal and a bold copy of the label
 * and date views. onBindViewHolder fills both copies, then picks a style from the action's status
 * id. Each style method ends with toggleBold, which shows one copy and hides the other. The style
 * step can overwrite the date text, so it must run after the text is bound.
 */
package net.dorlarix.driver.Adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import net.dorlarix.driver.Model.Works.ActionDetail
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.U

class CurrentOrderActionsAdapter(val context: Context?, val actionsList: ArrayList<ActionDetail>) :
    RecyclerView.Adapter<CurrentOrderActionsAdapter.WorkViewHolder>() {

    /**
     * Each row carries two pairs of views, and toggleBold decides which pair is visible.
     */
    open class WorkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var txtLabel: TextView? = view.findViewById(R.id.txtLabel)
        var txtFinishedAt: TextView? = view.findViewById(R.id.txtDescription)
        var txtLabelBold: TextView? = view.findViewById(R.id.txtLabelBold)
        var txtFinishedAtBold: TextView? = view.findViewById(R.id.txtDescriptionBold)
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
        holder.txtLabelBold?.text = actionDetail.label
        if (actionDetail.finishedAt != null) {
            holder.txtFinishedAt?.text =
                U.getJalaliDate(U.getDateFromString(actionDetail.finishedAt))
            holder.txtFinishedAtBold?.text =
                U.getJalaliDate(U.getDateFromString(actionDetail.finishedAt))
        } else {
            // A recycled row may still hold an earlier action's date.
            holder.txtFinishedAt?.text = ""
            holder.txtFinishedAtBold?.text = ""
        }

        // Id 0 goes to setItemToUnDone, 1 to setItemToInProgress and 3 to setItemToDone. Any other
        // id matches no branch and changes no color, text or visibility.
        when (actionDetail.status.id) {
            0 -> setItemToUnDone(holder)
            1 -> setItemToInProgress(holder)
            3 -> setItemToDone(holder)
        }
    }

    fun setItemToDone(holder: WorkViewHolder) {
        // Each !! here throws if context is null, so the styling methods need the adapter to be
        // built with a non-null context.
        holder.txtLabel?.setTextColor(context?.resources?.getColor(R.color.colorLightGray)!!)
        holder.txtFinishedAt?.setTextColor(context?.resources?.getColor(R.color.colorLightGray)!!)
        toggleBold(holder, false)
    }

    fun setItemToInProgress(holder: WorkViewHolder) {
        holder.txtLabelBold?.setTextColor(context?.resources?.getColor(R.color.colorPrimaryText)!!)
        holder.txtFinishedAtBold?.setTextColor(context?.resources?.getColor(R.color.colorPrimaryText)!!)
        // getDimension returns pixels, which is why the unit is COMPLEX_UNIT_PX. textSize6 goes to
        // the label and textSize4 to the status line.
        holder.txtLabelBold?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimension(R.dimen.textSize6)!!)
        holder.txtFinishedAtBold?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimension(R.dimen.textSize4)!!)
        // Replaces the bold date bound a moment earlier with a fixed status label, so an
        // in-progress row never shows its finishedAt.
        holder.txtFinishedAtBold?.text = "درحال انجام"
        toggleBold(holder, true)
    }

    fun setItemToUnDone(holder: WorkViewHolder) {
        holder.txtLabel?.setTextColor(context?.resources?.getColor(R.color.colorPrimaryText)!!)
        holder.txtFinishedAt?.setTextColor(context?.resources?.getColor(R.color.colorLightGray)!!)
        // Likewise replaces any bound date with a dash placeholder, so a row with status 0 never
        // shows its finishedAt.
        holder.txtFinishedAt?.text = "------------"
        toggleBold(holder, false)
    }

    fun toggleBold(holder: WorkViewHolder, makeBold: Boolean) {
        if(makeBold){
            holder.txtLabel?.visibility = View.GONE
            holder.txtLabelBold?.visibility = View.VISIBLE

            holder.txtFinishedAt?.visibility = View.GONE
            holder.txtFinishedAtBold?.visibility = View.VISIBLE
        }else{
            holder.txtLabel?.visibility = View.VISIBLE
            holder.txtLabelBold?.visibility = View.GONE

            holder.txtFinishedAt?.visibility = View.VISIBLE
            holder.txtFinishedAtBold?.visibility = View.GONE
        }
    }
}
