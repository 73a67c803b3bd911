/*
 * Shows the driver's wallet: a balance label and a scrolling list of history entries, both loaded
 * through U.api() when the view is created and loaded again on pull-to-refresh. onViewCreated
 * calls init, which first sets up the refresh gesture and then builds the list, and building the
 * list starts both requests. The two Retrofit calls run on their own, and each callback updates
 * only its part of the screen whenever it returns. walletItemList is the one list the adapter
 * reads, so callbacks change it and then notify the adapter.
 */
package net.dorlarix.driver.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.android.synthetic.main.fragment_wallet.*

import net.dorlarix.driver.Adapter.WalletAdapter
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.Model.Wallet.WalletBalance
import net.dorlarix.driver.Model.Wallet.WalletItem
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.U

import retrofit2.Call
import retrofit2.Callback

class WalletFragment : Fragment() {


    /**
     * This is the adapter's backing list. History responses append to it, and a refresh clears it
     * first.
     */
    private val walletItemList = arrayListOf<WalletItem>()
    private var walletAdapter = WalletAdapter(context, walletItemList)


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return  inflater.inflate(R.layout.fragment_wallet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    private fun init(){
        setupViews()
        setupRecyclerWallet()
    }

    private fun setupViews() {
        setupSwipRefresh()
    }

    private fun setupRecyclerWallet(){
        // The adapter is rebuilt here, during onViewCreated, so it gets the attached fragment's
        // context. It still wraps the same walletItemList.
        walletAdapter = WalletAdapter(context ,walletItemList)

        recyclerWallet.layoutManager = LinearLayoutManager(activity)
        recyclerWallet.adapter = walletAdapter

        setData()
    }

    /**
     * isRefresh defaults to false for the first load. Only refreshData passes true, which makes
     * the history callback drop the old entries.
     */
    private fun setData(isRefresh: Boolean = false){

        getWalletBalance()
        getWalletHistory(isRefresh)
    }

    private fun getWalletBalance(){

        U.api().getWalletBalance().enqueue(object : Callback<Response<WalletBalance>?> {
            override fun onFailure(call: Call<Response<WalletBalance>?>, t: Throwable) {
                U.re(t)
            }

            override fun onResponse(call: Call<Response<WalletBalance>?>, response: retrofit2.Response<Response<WalletBalance>?>) {
                // An answer that comes after the view is gone has nothing left to update.
                if (view == null) return

                // The balance text is the formatted amount followed directly by the currency
                // label, with no separator. A missing body or data passes null into both U
                // helpers.
                var currency = U.currencyToToman(response.body()?.data?.currency)
                var balance = "${U.amountToTomanString(response.body()?.data?.balance)}$currency"

                txtWalletBalance.text = balance

            }
        })

    }


    private fun getWalletHistory(isRefresh: Boolean){

        U.api().getWalletHistory("interCityDriver").enqueue(object : Callback<Response<List<WalletItem>>?> {
            override fun onFailure(call: Call<Response<List<WalletItem>>?>, t: Throwable) {
                U.re(t)
                swipRefresh?.isRefreshing = false
            }

            override fun onResponse(call: Call<Response<List<WalletItem>>?>, response: retrofit2.Response<Response<List<WalletItem>>?>) {
                if (view == null) return

                var items = response.body()?.data
                // Old entries are dropped only when an answer arrives, so the list stays visible
                // while loading. A failed refresh keeps them.
                if (isRefresh){
                    walletItemList.clear()
                    walletAdapter.notifyDataSetChanged()
                }
                // The spinner stops before the null check, so an answer without data still ends
                // the refresh.
                swipRefresh.isRefreshing = false
                if (items == null)
                    return

                // Entries are appended in the order the server sent them, after any already in the
                // list.
                for (index in items.indices)
                    walletItemList.add(items[index])

                walletAdapter.notifyDataSetChanged()

            }
        })

    }

    /**
     * Tints the spinner with the accent color, and each pull calls refreshData, which reloads both
     * balance and history.
     */
    fun setupSwipRefresh(){

        swipRefresh.setColorSchemeResources(R.color.colorAccent)

        swipRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshData()
            }
        })

    }

    /**
     * This is the only path that sets isRefresh to true.
     */
    private fun refreshData(){

        setData(true)

    }




}
