/*
 * Shows the driver's works: a job list plus labels for this month's revenue and total revenue, all
 * from one U.api().getWorks() request. onViewCreated sets up pull-to-refresh and then the list,
 * which starts the first load. A refresh, or a return from the work screen, reloads with isRefresh
 * set, so the old rows are cleared first. Tapping a row opens WorkActivity with the job's data as
 * extras, started for a result under requestCode. When no works come back, an empty-state layout
 * replaces the list.
 */
package net.dorlarix.driver.Fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.android.synthetic.main.fragment_work.*

import net.dorlarix.driver.Activity.Work.WorkActivity
import net.dorlarix.driver.Adapter.WorkAdapter
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.Model.Works.Works
import net.dorlarix.driver.Model.Works.wWork
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.Intent
import net.dorlarix.driver.Util.Other.EndlessRecyclerViewScrollListener
import net.dorlarix.driver.Util.U

import retrofit2.Call
import retrofit2.Callback

class WorkFragment : Fragment() {

    /**
     * Assigned in setupRecyclerWork before getWorks runs, so the response callback can notify it.
     */
    private lateinit var workAdapter: WorkAdapter
    /**
     * This is the adapter's backing list. Responses append to it, and refreshes clear it.
     */
    private val workList = arrayListOf<wWork>()

    /**
     * Request code for the work screen. onActivityResult compares against it to decide whether to
     * reload.
     */
    val requestCode = 3564

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_work, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    private fun init(){
        setupViews()
        setupRecyclerWork()
    }

    private fun setupViews() {
        setupSwipRefresh()
    }

    private fun setupRecyclerWork(){

        var layoutManager = LinearLayoutManager(activity)

        // Paging listener is created but never attached to the list
        var scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
            }

        }

        // Each click sends the row's original_order and action as JSON strings, together with
        // status and barType. The opened screen gets the job's data without making another
        // request.
        workAdapter = WorkAdapter(context, workList, object : WorkAdapter.Listener{
            override fun onClick(work: wWork, status: Int) {


                var orderJson = U.toJson(work.original_order)
                val original_action = U.toJson(work.action)
                val intent = Intent(context as Activity, WorkActivity())
                intent.putExtra("orderJson", orderJson)
                intent.putExtra("status", status)
                intent.putExtra("contentType", work.barType)
                intent.putExtra("action", original_action)
                // Starting for a result makes onActivityResult run when that screen closes, and
                // that reloads the list.
                startActivityForResult(intent, requestCode)
            }

        })
        recyclerWork.layoutManager = LinearLayoutManager(activity)
        recyclerWork.adapter = workAdapter

        getWorks()
    }


    /**
     * isRefresh is false for the first load from setupRecyclerWork and true when called from
     * refreshData.
     */
    private fun getWorks(isRefresh: Boolean = false){

        U.api().getWorks().enqueue(object : Callback<Response<Works>?> {
            override fun onFailure(call: Call<Response<Works>?>, t: Throwable) {
                U.re(t)
                swipRefresh?.isRefreshing = false
            }

            override fun onResponse(call: Call<Response<Works>?>, response: retrofit2.Response<Response<Works>?>) {
                // An answer that comes after the view is gone has nothing left to update.
                if (view == null) return

                var items = response.body()?.data

                // The list is cleared before the empty check, so a refresh that finds no works
                // leaves the list empty behind the empty view.
                if (isRefresh){
                    workList.clear()
                }

                // The spinner stops on every answer that reaches this point, whether or not it has
                // works.
                swipRefresh.isRefreshing = false

                // An empty works list, or an error answer without one, shows the empty view and
                // returns before the revenue labels are updated.
                if (items?.works.isNullOrEmpty()){
                    toggleEmptyOrder(true)
                    return
                }


                // Both revenue labels use the same currency suffix, appended with no separator.
                var currency = U.currencyToToman(items?.currency)

                txtCurrentMonthRevenue.text = U.amountToTomanString(items?.current_month_revenue) + currency
                txtTotalRevenue.text = U.amountToTomanString(items?.total_revenue) + currency


                // Switching back from the empty view is needed after an earlier load showed it.
                toggleEmptyOrder(false)
                // New works are appended after whatever is still in the list. On the first load
                // the list starts empty.
                workList.addAll(response.body()?.data?.works!!)
                workAdapter.notifyDataSetChanged()


            }
        })

    }

    /**
     * Passing true shows the empty-state layout and hides the list, and false does the reverse, so
     * exactly one of the two is visible.
     */
    fun toggleEmptyOrder(visible : Boolean){

        if (visible){

            lnrEmptyWork.visibility = View.VISIBLE
            recyclerWork.visibility = View.GONE

        } else {

            lnrEmptyWork.visibility = View.GONE
            recyclerWork.visibility = View.VISIBLE

        }

    }

    /**
     * Tints the spinner with the accent color, and each pull calls refreshData.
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
     * Both the refresh gesture and a return from the work screen come through here.
     */
    private fun refreshData(){

        getWorks(true)

    }

    /**
     * Any result from the work screen triggers a reload, whatever the resultCode and even when
     * data is null. Other request codes are only passed to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == this.requestCode){

            refreshData()

        }

    }

}
