/*
 * Shows the driver's order list and keeps it current. The first load runs once the view exists, a
 * timer reloads every minute, and a pull-to-refresh reloads on demand. Every reload goes through
 * getOrders, which fills the list shared with the adapter, switches between the list and the empty
 * view, and sets the toolbar title in the host activity. The timer is tied to the view's lifetime:
 * it starts in init and is cancelled in onDestroyView.
 */
package net.dorlarix.driver.Fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.util.Timer
import kotlin.concurrent.fixedRateTimer

import net.dorlarix.driver.Activity.MainActivity
import net.dorlarix.driver.Adapter.OrderAdapter
import net.dorlarix.driver.Model.Order.Order
import net.dorlarix.driver.Model.Order.Orders
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.Other.EndlessRecyclerViewScrollListener
import net.dorlarix.driver.Util.ToolbarTitle
import net.dorlarix.driver.Util.U
import net.dorlarix.driver.Util.VarHolder

import retrofit2.Call
import retrofit2.Callback

class OrderFragment : Fragment() {

    /**
     * Changed only in place and never reassigned, so the adapter, which holds the same instance,
     * sees every clear and append after notifyDataSetChanged.
     */
    private var orderList: ArrayList<Order> = ArrayList()
    /**
     * Replaced in setupRecyclerBar by an adapter built once the fragment has a context. That
     * adapter is the one attached to the RecyclerView, and both wrap orderList.
     */
    private var orderAdapter: OrderAdapter = OrderAdapter(context, orderList)
    /**
     * Null until setupAutoRefresh runs. Kept so onDestroyView can stop the ticks.
     */
    private var autoRefreshTimer: Timer? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every step in init calls requireView, so init can only run from here or later.
        init()
    }

    private fun init() {
        // The first load happens inside this step. That is why the timer's first tick is delayed
        // rather than immediate.
        setupRecyclerBar()
        setupAutoRefresh()
        setupSwipRefresh()
    }

    private fun setupRecyclerBar() {
        val manager = LinearLayoutManager(activity)
        // Created but never attached to the list; paging is not used
        val endlessScrollerListener = object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
            }
        }
        orderAdapter = OrderAdapter(context, orderList)
        requireView().findViewById<RecyclerView>(R.id.recyclerOrder).layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.recyclerOrder).adapter = orderAdapter
        getOrders()
    }

    /**
     * The first load uses the defaults and shows the loading dialog without clearing. Refreshes
     * pass (false, true): no dialog, since the swipe spinner or nothing is shown, and the list is
     * replaced when the answer comes.
     */
    private fun getOrders(showLoading: Boolean = true, isRefresh: Boolean = false) {
        if (showLoading) U.loading(activity as Activity, true)
        U.api().getOrders().enqueue(object : Callback<Response<Orders>> {
            override fun onFailure(call: Call<Response<Orders>>, t: Throwable) {
                U.re(t)
                // An answer that comes after the view is gone has nothing left to update.
                if (view == null) return
                U.loading(activity as Activity, false)
                // Turns the spinner off even when the load was not started by a swipe, which has
                // no effect in that case.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipRefresh).isRefreshing =
                    false
            }

            override fun onResponse(call: Call<Response<Orders>>, response: retrofit2.Response<Response<Orders>>) {
                if (view == null) return
                U.loading(activity as Activity, false)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipRefresh).isRefreshing =
                    false
                val data = response.body()?.data
                if (isRefresh) orderList.clear()
                // The list is cleared only once the response arrives, so old rows stay visible
                // while a refresh is in flight. The empty view shows only when the server reports
                // zero orders.
                // For example, totalOrders 3 gives "بارها (۳)" with Persian digits.
                ToolbarTitle.orders = "بارها (" + U.toPersianNumber(data?.totalOrders.toString()) + ")"
                // A missing body gives null data, which takes the else branch. The list stays
                // visible, enlisted is set to null, and setList only redraws.
                if (data != null && data.totalOrders == 0) {
                    toggleEmptyOrder(true)
                } else {
                    toggleEmptyOrder(false)
                    VarHolder.enlisted = data?.enlisted
                    setList(data?.orders)
                }
                (activity as MainActivity).updateFragmentToolbar(ToolbarTitle.orders)
            }
        })
    }

    private fun setList(orders: ArrayList<Order>?) {
        // Appends to the shared list; a refresh has already cleared it, so rows are not
        // duplicated. An error answer has no orders to add.
        if (orders != null) orderList.addAll(orders)
        orderAdapter.notifyDataSetChanged()
    }

    /**
     * Keeps exactly one of the empty view and the list visible.
     */
    fun toggleEmptyOrder(visible: Boolean) {
        if (visible) {
            requireView().findViewById<LinearLayout>(R.id.lnrEmptyOrder).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerOrder).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.lnrEmptyOrder).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerOrder).visibility = View.VISIBLE
        }
    }

    fun setupAutoRefresh() {
        // Reload the list every minute while the view exists
        autoRefreshTimer = fixedRateTimer(initialDelay = 60000, period = 60000) {
            activity?.runOnUiThread {
                refreshData()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops future ticks. A recreated view runs init again and starts a new timer, so at most
        // one timer runs per view.
        autoRefreshTimer?.cancel()
    }

    fun setupSwipRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipRefresh)
            .setColorSchemeResources(R.color.colorAccent)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipRefresh)
            .setOnRefreshListener {
                // The spinner started by the swipe is cleared in either getOrders callback.
                refreshData()
            }
    }

    fun refreshData() {
        getOrders(false, true)
    }
}
