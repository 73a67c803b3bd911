/*
 * Shows the driver's current order, keeps it in step with the server, and reports the driver's
 * position while the order has a certain status. After the view is created, setupViews builds the
 * action-history list, gets the location manager, fetches the order once, and starts a 10-second
 * polling timer and swipe-to-refresh. Each fetch either shows the empty panel or passes the order
 * to setData, which fills the views, rebinds the buttons, starts or stops a 3-minute location
 * timer, and reloads the action history. Each location tick runs a permission check, then a single
 * location fix, then sendLocation. The stored currentOrder supplies the order id for the cancel,
 * location and history requests.
 */
package net.dorlarix.driver.Fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.squareup.picasso.Picasso

import java.util.Timer

import kotlinx.android.synthetic.main.fragment_current_order.view.*

import net.dorlarix.driver.Adapter.CurrentOrderActionsAdapter
import net.dorlarix.driver.Activity.MainActivity
import net.dorlarix.driver.Model.CurrentOrder.CurrentOrder
import net.dorlarix.driver.Model.CurrentOrder.cAction
import net.dorlarix.driver.Model.Post.EnlistCancelOrderPost
import net.dorlarix.driver.Model.Post.LocationPost
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.Model.Works.ActionDetail
import net.dorlarix.driver.Model.Works.ActionsHistoryResponse
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.ToolbarTitle
import net.dorlarix.driver.Util.SnackType
import net.dorlarix.driver.Util.U
import net.dorlarix.driver.Util.VarHolder

import retrofit2.Call
import retrofit2.Callback

class CurrentOrderFragment : Fragment() {

    /**
     * Created in setupRecyclerActionsHistory, which setupViews runs before the first fetch, so it
     * is set before getActionsHistory's callback uses it.
     */
    private lateinit var actionsHistoryAdapter: CurrentOrderActionsAdapter
    /**
     * Set by setData on every successful fetch; later requests read its order id from here, not
     * from the view.
     */
    private var currentOrder: CurrentOrder? = null
    /**
     * Stops setData, which runs on every poll, from starting a second location timer;
     * stopAutoSendLocation clears it.
     */
    private var isTimerRunning = false
    /**
     * Set once in setupLocation. The non-null assertions in the permission listener throw if a
     * location tick arrives before that.
     */
    private var mLocationManager: LocationManager? = null
    private var timer: Timer? = null
    private var autoRefreshTimer: Timer? = null
    /**
     * Request code for the location settings screen; onActivityResult matches it to refetch the
     * order.
     */
    private val LOCATION_CODE = 9845
    /**
     * Receives the result of the TedPermission check in getLocationPermission. On a grant it
     * checks the fine permission again before touching the location manager.
     */
    var permissionlistener: PermissionListener = object : PermissionListener {
        override fun onPermissionGranted() {
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val gps_enabled = mLocationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val network_enabled = mLocationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                // When gps is on, the condition stops at the first operand. Only with both
                // providers off does the driver get the dialog that opens the system location
                // settings.
                if (!gps_enabled!! && !network_enabled!!){
                    MaterialDialog.Builder(activity!!)
                        .content("لطفا موقعیت مکانی خود را فعال کنید")
                        .positiveText("فعالسازی")
                        .negativeText("لغو")
                        .onPositive { _, _ -> startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_CODE) }
                        .build()
                        .show()
                }else {
                    // With a null Looper, the callback arrives on the calling thread's looper.
                    // Here that is the UI thread, because the timer posts through runOnUiThread.
                    // Each timer tick asks for one fix, from the network when it is on, else GPS.
                    mLocationManager?.requestSingleUpdate(if (network_enabled!!) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER, mLocationListener, null);
                }
            }
        }

        // The positive button runs the permission check again, so the driver is asked until they
        // grant it or cancel.
        override fun onPermissionDenied(deniedPermissions: ArrayList<String>) {
            MaterialDialog.Builder(activity!!)
                .content("اپلیکیشن برای ثبت درخواست شما نیاز به موقعیت مکانی شما دارد")
                .positiveText("دسترسی میدم")
                .negativeText("لغو")
                .onPositive { _, _ -> getLocationPermission() }
                .build()
                .show()
        }
    }
    /**
     * Each fix from requestSingleUpdate goes straight to the server; the provider and status
     * callbacks do nothing.
     */
    var mLocationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            sendLocation(location)
        }

        override fun onProviderDisabled(provider: String) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }
    /**
     * The same list instance is given to the adapter, so clearing or filling it here changes what
     * the adapter shows once it is notified.
     */
    private val actionList = ArrayList<ActionDetail>()

    /**
     * Throws when the view is gone, which is why the network callbacks check view before they use
     * it.
     */
    private val currentOrderView: View
        get() = view!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_current_order, container, false)
    }

    /**
     * Setup runs here, not in onCreateView, because every step reads the inflated view through
     * currentOrderView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    private fun init() {
        setupViews()
    }

    /**
     * The order matters: the adapter and the location manager must exist before the first fetch's
     * answer reaches setData. Polling starts only after the first fetch has been sent.
     */
    private fun setupViews() {
        setupRecyclerActionsHistory()
        setupLocation()
        getCurrentOrder()
        setupAutoRefresh()
        setupSwipRefresh()
    }

    /**
     * Pass isRefresh to prevent go to current order fragment
     */
    private fun getCurrentOrder(isRefresh: Boolean = false, isRefreshFromAction: Boolean = false) {
        // The answer drives the whole screen. With no order, it shows the empty panel and clears
        // the shared active flag. With an order, it fills the views and, unless isRefresh is set,
        // moves to this fragment at once. Example: a 10-second poll (isRefresh true) while the
        // empty panel shows, whose answer has an order, gives a snackbar and a move after 1 s, but
        // no immediate move.
        U.api().getCurrentOrder().enqueue(object : Callback<Response<CurrentOrder>> {
            override fun onResponse(call: Call<Response<CurrentOrder>>, response: retrofit2.Response<Response<CurrentOrder>>) {
                // An answer that comes after the view is gone has nothing left to update.
                if (view == null) return
                // Any answer ends the pull-to-refresh spinner, whichever caller started the fetch.
                currentOrderView.swipRefresh.isRefreshing = false
                // Retrofit gives no body for a non-success answer, so a server error also takes
                // the no-order branch.
                val data = response.body()?.data
                if (data?.order == null) {
                    toggleNoCurrentOrder(true)
                    VarHolder.isCurrentOrderActive = false
                    if (isRefreshFromAction)
                        U.snack(activity!!, "سفارش شما به پایان رسید", SnackType.SnackTypeInfo)
                } else {
                    VarHolder.isCurrentOrderActive = true
                    // Read before toggleNoCurrentOrder changes it. A visible empty panel means the
                    // previous state had no order, so this catches the moment an order first
                    // appears.
                    if (currentOrderView.lnrEmptyCurrentOrder.visibility == View.VISIBLE) {
                        U.snack(activity!!, "درخواست حمل بار شما تایید شد", SnackType.SnackTypeInfo)
                        // A handler made with no looper posts to the current thread's looper, here
                        // the main thread.
                        Handler().postDelayed({
                            (activity!! as MainActivity).goToCurrentOrderFragment()
                        }, 1000)
                    }
                    toggleNoCurrentOrder(false)
                    setData(data)
                    if (!isRefresh)
                        (activity!! as MainActivity).goToCurrentOrderFragment()
                }
            }

            // Nothing about the order changes on a network failure; the last shown state stays.
            override fun onFailure(call: Call<Response<CurrentOrder>>, t: Throwable) {
                U.re(t)
                view?.swipRefresh?.isRefreshing = false
            }
        })
    }

    /**
     * Called on every poll, so each click listener is replaced and captures the latest order's
     * values.
     */
    fun setData(currentOrder: CurrentOrder?) {
        this.currentOrder = currentOrder

        /*
        * txtOrderId
        * origin address
        * origin contact number
        * origin p address
        * dest address
        * dest contact number
        * dest p address
        */

        ToolbarTitle.currentOrder = "سفارش ${U.toPersianNumber(currentOrder?.order?.orderId.toString())}"

        //Routing
        val originLat = currentOrder?.order?.origin?.address?.location?.latitude
        val originLong = currentOrder?.order?.origin?.address?.location?.longitude

        val destinationLat = currentOrder?.order?.destination?.address?.location?.latitude
        val destinationLong = currentOrder?.order?.destination?.address?.location?.longitude

        // Routes from the device's own position to the origin; the button below routes from the
        // origin to the destination.
        currentOrderView.btnRoutingToOrigin.setOnClickListener {
            U.routingFromCurrentLocation(activity, "$originLat, $originLong")
        }

        currentOrderView.btnRoutingOriginToDestination.setOnClickListener {
            U.routing(activity, "$originLat, $originLong", "$destinationLat, $destinationLong")
        }

        // Origin
        currentOrderView.txtOriginContactNumber.text = U.toPersianNumber(U.toNormalPhoneNumber(currentOrder?.order?.origin?.contacts?.get(0)?.contactNumbers?.get(0).toString()))
        val originGender = currentOrder?.order?.origin?.contacts?.get(0)?.gender
        // Gender code 1 and code 2 get their own titles; any other value, null included, gets the
        // combined form.
        currentOrderView.txtOriginGender.text = when (originGender) {
            1 -> "آقا"
            2 -> "خانم"
            else -> "آقا/خانم"
        }
        currentOrderView.txtOriginContactName.text = currentOrder?.order?.origin?.contacts?.get(0)?.name
        val originProvince = currentOrder?.order?.origin?.address?.place?.province?.name
        val originCity = currentOrder?.order?.origin?.address?.place?.city?.name
        // Province, city and street are joined with the Arabic comma; a missing part shows as
        // null.
        val originAddress = "$originProvince، $originCity، ${currentOrder?.order?.origin?.address?.address}"
        currentOrderView.txtOriginAddress.text = originAddress

        // Destination
        currentOrderView.txtDestinationContactNumber.text = U.toPersianNumber(U.toNormalPhoneNumber(currentOrder?.order?.destination?.contacts?.get(0)?.contactNumbers?.get(0).toString()))
        val destinationGender = currentOrder?.order?.destination?.contacts?.get(0)?.gender
        currentOrderView.txtDestinationGender.text = when (destinationGender) {
            1 -> "آقا"
            2 -> "خانم"
            else -> "آقا/خانم"
        }
        currentOrderView.txtDestinationContactName.text = currentOrder?.order?.destination?.contacts?.get(0)?.name
        val destinationProvince = currentOrder?.order?.destination?.address?.place?.province?.name
        val destinationCity = currentOrder?.order?.destination?.address?.place?.city?.name
        val destinationAddress = "$destinationProvince، $destinationCity، ${currentOrder?.order?.destination?.address?.address}"
        currentOrderView.txtDestinationAddress.text = destinationAddress

        //Load share
        val currentOrderCurrency = currentOrder?.order?.currency
        // This currency suffix is added to the driver's share here and to the cargo value further
        // down.
        val currencyInToman = U.currencyToToman(currentOrderCurrency)
        val share = U.amountToTomanString(currentOrder?.order?.payment?.driverShare) + currencyInToman
        currentOrderView.txtShare.text = share

        //Load Payment method
        val method = currentOrder?.order?.payment?.method
        // Payment codes 0 to 3 each get a label; any other value, null included, shows as unknown.
        val paymentMethod = when (method) {
            0 -> "در مبدا"
            1 -> "آنلاین"
            2 -> "در مقصد"
            3 -> "پس از رسید"
            else -> "نامشخص"
        }
        currentOrderView.txtPaymentMethod.text = paymentMethod


        //Load Bill of lading info
        U.print("billOf:" + U.toJson(currentOrder?.billOfLadingProvider))
        // These fields are set only when present, so a missing name or address leaves the text
        // from the last bind.
        currentOrder?.billOfLadingProvider?.name?.let {
            currentOrderView.txtBillOfLadingProviderName.text = it
        }
        currentOrder?.billOfLadingProvider?.address?.let {
            currentOrderView.txtBillOfLadingProviderAddress.text = it
        }
        // Placeholder and error use the same gray image, so a failed logo load looks the same as
        // one still loading.
        Picasso.get()
            .load(currentOrder?.billOfLadingProvider?.logo)
            .placeholder(R.drawable.ic_image_placeholder_gray_24dp)
            .error(R.drawable.ic_image_placeholder_gray_24dp)
            .into(currentOrderView.imgBillOfLadingLogo)

        //Load Bar info
        currentOrderView.txtPackagingType.text = currentOrder?.order?.packages?.get(0)?.label
        currentOrderView.txtBarWeight.text = U.toPersianNumber(currentOrder?.order?.weight.toString()) + " تن"
        currentOrderView.txtBarPrice.text = U.amountToTomanString(currentOrder?.order?.value) + currencyInToman
        val billOfLadingId = currentOrder?.order?.billOfLadingInfo?.id?.toString()
        // A missing or empty bill of lading id shows as a dash.
        if (billOfLadingId != "" && billOfLadingId != null)
            currentOrderView.txtBillOfLadingId.text = U.toPersianNumber(billOfLadingId)
        else currentOrderView.txtBillOfLadingId.text = "-"
        currentOrderView.txtPickupDate.text = U.getJalaliDate(U.getDateFromString(currentOrder?.order?.pickupDate))
        val content = currentOrder?.order?.content
        // Only an empty string becomes a dash; any other value, null included, is set as it is.
        currentOrderView.txtContent.text = if (content != "") content else "-"

        //Load Action
        val action = currentOrder?.action
        currentOrderView.btnAction.text = action?.label
        currentOrderView.btnAction.setOnClickListener {
            showConfirmAction(action)
        }

        //Start auto send location
        if (currentOrder?.order?.status?.id == 11) {
            if (!isTimerRunning)
                startAutoSendLocation()
        } else
            stopAutoSendLocation()

        //Refresh orders
        U.refreshOrdersFragment()

        //دریافت درخواست انصراف از بار:
        currentOrderView.btnEnlistCancelOrder.setOnClickListener {
            showEnlistConfirm()
        }

        // Reloaded on each bind, so the history also refreshes every 10 seconds while polling
        // runs.
        getActionsHistory(currentOrder?.order?._id.toString())
    }

    private fun showEnlistConfirm() {
        // The dialog is built from a custom layout. The confirm button dismisses it before it
        // sends the typed text, which may be empty.
        val view = layoutInflater.inflate(R.layout.layout_confirm_with_description, null)
        val edtDescription = view.findViewById<EditText>(R.id.edtDescription)
        val btnCancel = view.findViewById<TextView>(R.id.btnCancel)
        val btnConfirm = view.findViewById<TextView>(R.id.btnConfirm)

        val builder = MaterialDialog.Builder(activity!!)
        builder.customView(view, false)
        builder.cancelable(true)
        builder.build()

        val dialog: MaterialDialog? = builder.show()
        btnCancel.setOnClickListener { dialog!!.dismiss() }

        btnConfirm.setOnClickListener {
            dialog!!.dismiss()
            enlistCancelOrder(edtDescription.text.toString())
        }
    }

    /**
     * The loading overlay is hidden in both the success and the failure path, so it never outlives
     * the request.
     */
    private fun enlistCancelOrder(description: String = "") {
        U.loading(activity!!, true)
        U.api().enlistCancelOrder(EnlistCancelOrderPost(description), currentOrder?.order?._id.toString()).enqueue(object : Callback<Response<Any>> {
            override fun onResponse(call: Call<Response<Any>>, response: retrofit2.Response<Response<Any>>) {
                U.loading(activity!!, false)
                // HTTP 500 gets a fixed message; other errors show the server's messages.
                when {
                    response.isSuccessful -> U.snack(activity!!, "درخواست لغو شما در اسرع وقت پیگیری خواهد شد", SnackType.SnackTypeSuccess)
                    response.code() == 500 -> U.snack(activity!!, "خطا. لطفا مجددا تلاش کنید", SnackType.SnackTypeError)
                    else -> U.rre(activity!!, response.errorBody())
                }
            }

            override fun onFailure(call: Call<Response<Any>>, t: Throwable) {
                U.re(t)
                U.loading(activity!!, false)
            }
        })
    }

    /**
     * Exactly one of the two panels is visible after each call.
     */
    fun toggleNoCurrentOrder(visible: Boolean) {
        if (visible) {
            currentOrderView.lnrEmptyCurrentOrder.visibility = View.VISIBLE
            currentOrderView.frameCurrentOrder.visibility = View.GONE
        } else {
            currentOrderView.lnrEmptyCurrentOrder.visibility = View.GONE
            currentOrderView.frameCurrentOrder.visibility = View.VISIBLE
        }
    }

    /**
     * Only the confirm button runs the action; cancelling or dismissing the dialog changes
     * nothing.
     */
    private fun showConfirmAction(action: cAction?) {
        val view = layoutInflater.inflate(R.layout.layout_confirm_action, null)
        val txtMessage = view.findViewById<TextView>(R.id.txtMessage)
        val btnCancel = view.findViewById<TextView>(R.id.btnCancel)
        val btnConfirm = view.findViewById<TextView>(R.id.btnConfirm)

        txtMessage.text = "از انجام این عملیات اطمینان دارید ؟"

        val builder = MaterialDialog.Builder(activity!!)
        builder.customView(view, false)
        builder.cancelable(true)
        builder.build()

        val dialog: MaterialDialog? = builder.show()
        btnCancel.setOnClickListener { dialog!!.dismiss() }

        btnConfirm.setOnClickListener {
            dialog!!.dismiss()
            doAction(action)
        }
    }

    /**
     * A null action does nothing. The action request is sent only when active is true. When active
     * is false, the dependency text is shown if present. When active is null, nothing is sent. In
     * every non-null case the order is reloaded with isRefreshFromAction set; after a sent action,
     * only once its answer has arrived, so the reload sees the action's result.
     */
    private fun doAction(action: cAction?) {
        if (action != null) {
            if (action.active != null) {
                if (action.active != null && action.active) {
                    //Do action
                    U.loading(activity!!, true)
                    U.api().action(action.id).enqueue(object : Callback<Response<Any>> {
                        override fun onResponse(call: Call<Response<Any>>, response: retrofit2.Response<Response<Any>>) {
                            U.loading(activity!!, false)
                            if (response.isSuccessful) {
                                U.snack(activity!!, "سفارش جاری بروزرسانی شد", SnackType.SnackTypeSuccess)

                            }
                            // The reload also runs after a non-success answer, so the button
                            // always shows the server's current action.
                            getCurrentOrder(isRefreshFromAction = true)
                        }

                        override fun onFailure(call: Call<Response<Any>>, t: Throwable) {
                            U.re(t)
                            U.loading(activity!!, false)
                            getCurrentOrder(isRefreshFromAction = true)
                        }
                    })
                    // The return skips the reload below; for a sent action the reload runs only
                    // from the callbacks.
                    return
                } else if (action.dependency != null) {
                    U.snack(activity!!, action.dependency, SnackType.SnackTypeError)
                }
            }
            getCurrentOrder(isRefreshFromAction = true)
        }
    }

    /**
     * The first poll comes 10 s after setup and then every 10 s. The timer thread moves each poll
     * onto the UI thread and skips it when the fragment is detached.
     */
    fun setupAutoRefresh() {
        autoRefreshTimer = kotlin.concurrent.fixedRateTimer(initialDelay = 10 * 1000L, period = 10 * 1000L) {
            activity?.runOnUiThread {
                getCurrentOrder(isRefresh = true)
            }
        }
    }

    /**
     * Disabled, the button's background is dimmed to alpha 100 of 255.
     */
    fun toggleBtnAction(enable: Boolean) {
        if (enable) {
            currentOrderView.btnAction.isEnabled = true
            currentOrderView.btnAction.background.alpha = 255
        } else {
            currentOrderView.btnAction.isEnabled = false
            currentOrderView.btnAction.background.alpha = 100
        }
    }

    private fun setupLocation() {
        // Needs an attached activity, since casting a null service to the non-null type throws.
        mLocationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Posts the fix with the current order's id. Only non-success answers show an error; success
     * is silent.
     */
    private fun sendLocation(location: Location?) {
        U.api().sendLocation(LocationPost(location!!.latitude, location.longitude), currentOrder?.order?._id.toString()).enqueue(object : Callback<Response<Any>> {
            override fun onResponse(call: Call<Response<Any>>, response: retrofit2.Response<Response<Any>>) {
                if (!response.isSuccessful) {
                    U.rre(activity!!, response.errorBody())
                }
            }

            override fun onFailure(call: Call<Response<Any>>, t: Throwable) {
                U.re(t)
            }
        })
    }

    /**
     * Gets no location itself; the fix arrives later through the permission listener and then the
     * location listener.
     */
    internal fun getLocation() {
        getLocationPermission()
    }

    internal fun getLocationPermission() {
        // Asks for coarse and fine location together; the grant or denial arrives in
        // permissionlistener.
        TedPermission.with(activity)
                .setPermissionListener(permissionlistener)
                .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .check()
    }

    fun startAutoSendLocation() {
        // An initial delay of 0 reports at once, then every 1000 * 60 * 3 = 180000 ms, i.e. every
        // 3 minutes.
        timer = kotlin.concurrent.fixedRateTimer(initialDelay = 0, period = (1000 * 60 * 3).toLong()) {
            activity?.runOnUiThread {
                getLocation()
            }
        }
        isTimerRunning = true
    }

    fun stopAutoSendLocation() {
        // A cancelled Timer cannot be restarted, so startAutoSendLocation always makes a new one.
        timer?.cancel()
        isTimerRunning = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both timers start again with the next view: polling in setupViews, location in setData.
        autoRefreshTimer?.cancel()
        stopAutoSendLocation()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the location settings, the order is fetched again. isRefresh is false, so the
        // screen moves to this fragment; the next timer tick asks for a fix.
        if (requestCode == LOCATION_CODE)
            getCurrentOrder()
    }

    /**
     * SwipeRefresh
     */
    fun setupSwipRefresh() {
        currentOrderView.swipRefresh.setColorSchemeResources(R.color.colorAccent)
        // A pull refetches with isRefresh set, so the swipe never triggers the immediate move to
        // this fragment.
        currentOrderView.swipRefresh.setOnRefreshListener {
            refreshData()
        }
    }

    private fun refreshData() {
        getCurrentOrder(true)
    }

    /**
     * actions RecyclerView
     */
    private fun setupRecyclerActionsHistory() {
        // The adapter holds actionList itself, and getActionsHistory later refills that same list.
        actionsHistoryAdapter = CurrentOrderActionsAdapter(activity!!, actionList)
        val linearLayoutManager = LinearLayoutManager(activity!!)
        currentOrderView.recyclerActionsHistory.layoutManager = linearLayoutManager
        currentOrderView.recyclerActionsHistory.adapter = actionsHistoryAdapter
    }

    /**
     * Get actions history
     */
    private fun getActionsHistory(orderId: String) {
        // Cleared at once, but the adapter is told only when the answer arrives, so the old rows
        // stay on screen until then.
        actionList.clear()
        U.api().getActionsHistory(orderId).enqueue(object : Callback<Response<ActionsHistoryResponse>> {
            override fun onResponse(call: Call<Response<ActionsHistoryResponse>>, response: retrofit2.Response<Response<ActionsHistoryResponse>>) {
                if (view == null) return
                currentOrderView.progressActionsHistory.visibility = View.GONE
                val data = response.body()?.data?.actions

                // Rows are added only for a successful, non-empty answer; any other answer leaves
                // the list empty.
                if (response.isSuccessful && data != null && data.size != 0) {
                    for (action in data) {
                        actionList.add(action)
                    }
                }
                // Also after an empty answer, since the list was cleared before the request.
                actionsHistoryAdapter.notifyDataSetChanged()
            }

            override fun onFailure(call: Call<Response<ActionsHistoryResponse>>, t: Throwable) {
                U.re(t)
            }
        })
    }
}
