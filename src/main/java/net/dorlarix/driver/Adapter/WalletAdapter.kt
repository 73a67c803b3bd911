/*
 * Shows wallet transactions in a RecyclerView. Each row is inflated from item_wallet and filled
 * from the WalletItem at its position. The date is converted to a Jalali string through U, and the
 * amount is formatted in toman. The item type alone decides the sign and text color of the amount.
 */
package net.dorlarix.driver.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.dorlarix.driver.Model.Wallet.WalletItem
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.U

class WalletAdapter(
    val context: Context?,
    val walletItemList: ArrayList<WalletItem>
) :
    RecyclerView.Adapter<WalletAdapter.WalletViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalletViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_wallet, parent, false)
        return WalletViewHolder(view)
    }

    /**
     * A recycled holder is rebound each time, so every branch sets both the text and the color. If
     * one branch skipped the color, the row would keep a stale color from an earlier row.
     */
    override fun onBindViewHolder(holder: WalletViewHolder, position: Int) {
        val item = walletItemList[position]
        //set date
        holder.txtDate?.text = U.getJalaliDate(U.getDateFromString(item.createdAt))
        // Types 1, 2 and 4 are shown as debits, with a trailing minus and red text. Every other
        // type, such as 3, falls to else and shows a plus in green.
        when (item.type) {
            1 -> {
                //set amount
                holder.txtOrderPrice?.text =
                    "${U.amountToTomanString(item.amount)}- تومان"
                // The !! throws a NullPointerException when context is null, because the safe
                // calls then yield null instead of a color.
                holder.txtOrderPrice?.setTextColor(context?.resources?.getColor(R.color.colorRedText)!!)
            }
            2 -> {
                //set amount
                holder.txtOrderPrice?.text =
                    "${U.amountToTomanString(item.amount)}- تومان"
                holder.txtOrderPrice?.setTextColor(context?.resources?.getColor(R.color.colorRedText)!!)
            }
            4 -> {
                //set amount
                holder.txtOrderPrice?.text =
                    "${U.amountToTomanString(item.amount)}- تومان"
                holder.txtOrderPrice?.setTextColor(context?.resources?.getColor(R.color.colorRedText)!!)
            }
            else -> {
                //set amount
                holder.txtOrderPrice?.text =
                    "${U.amountToTomanString(item.amount)}+ تومان"
                holder.txtOrderPrice?.setTextColor(context?.resources?.getColor(R.color.colorGreenText)!!)
            }
        }
    }

    override fun getItemCount(): Int {
        return walletItemList.size
    }

    open class WalletViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var txtReason: TextView? = view.findViewById(R.id.txtReason)
        var txtDescription: TextView? = view.findViewById(R.id.txtDescription)
        var txtDate: TextView? = view.findViewById(R.id.txtDate)
        var txtOrderPrice: TextView? = view.findViewById(R.id.txtOrderPrice)
    }
}
