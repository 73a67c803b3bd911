/*
 * Shows one load from the orders list and lets the driver ask for it or withdraw the request. The
 * activity first draws the order from the intent's JSON, then fetches the server's copy by its _id
 * and draws it again. The enlist button chooses the call from the local enlisted flag, and send
 * flips that flag when the call succeeds. The init steps must run in their order, because getOrder
 * and the enlist calls read the order parsed from the intent.
 */
package net.dorlarix.driver.Activity.Order

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_order.*

import net.dorlarix.driver.Activity.Base.BaseActivity
import net.dorlarix.driver.Model.Order.EnlistPost
import net.dorlarix.driver.Model.Order.OrderShow
import net.dorlarix.driver.Model.Order.eCoordinates
import net.dorlarix.driver.Model.Order.osOrder
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.SnackType
import net.dorlarix.driver.Util.U

import retrofit2.Call
import retrofit2.Callback

/**
 * An available load from the orders list: its details, and enlisting for it or cancelling the
 * enlistment.
 */
class OrderActivity : BaseActivity() {
    /**
     * Read only from the intent, so the server refetch never changes the bar type text; it shows
     * "-" when the extra is absent.
     */
    private var barType: String? = null
    /**
     * Local copy of the enlistment state: it sets the button label and decides which call a click
     * makes. Only a successful send changes it; the server reply never resets it.
     */
    private var enlisted = false
    /**
     * Starts as the list's copy and is replaced by the server's copy when getOrder succeeds. Its
     * _id is the path key for the fetch, enlist and cancel requests.
     */
    private var order: osOrder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        init()
    }

    private fun init() {
        barType = intent.getStringExtra("contentType")
        enlisted = intent.getBooleanExtra("enlisted", false)
        // This must come before setData and getOrder, because both read the parsed order.
        order = Gson().fromJson(intent.getStringExtra("orderJson"), osOrder::class.java)
        // The first draw uses the list's copy, so the screen has content while the fetch is in
        // flight.
        setData(OrderShow(order))
        setupViews()
        getOrder()
    }

    private fun setupViews() {
        btnBack.setOnClickListener { finish() }
        // The action is chosen at click time, so after a success flips enlisted the same button
        // makes the opposite call.
        btnEnlist.setOnClickListener { if (enlisted) cancelEnlistment() else enlist() }
        setEnlistButton()
    }

    private fun setEnlistButton() {
        btnEnlist.text = if (enlisted) "لغو درخواست حمل" else "درخواست حمل بار"
    }

    /**
     * This is called twice, once with the intent's copy and once with the server's, and every
     * field access is null-safe.
     */
    private fun setData(orderShow: OrderShow?) {
        // The currency suffix is worked out once and added to all three amounts below.
        val currencyToToman = U.currencyToToman(orderShow?.order?.currency)
        txtShare.text = U.amountToTomanString(orderShow?.order?.payment?.driverShare) + currencyToToman
        // Codes 0 to 3 get their own labels. Null or any other code (7 in the tests) falls to the
        // unknown label.
        txtPaymentMethod.text = when (orderShow?.order?.payment?.method) {
            0 -> "در مبدا"
            1 -> "آنلاین"
            2 -> "در مقصد"
            3 -> "پس از رسید"
            else -> "نامشخص"
        }
        txtUserPrice.text = U.amountToTomanString(orderShow?.order?.payment?.userPrice) + currencyToToman

        // The listener is set again on each setData call, so routing uses the latest coordinates,
        // each given as "lat,lng".
        btnRoutingOriginToDestination.setOnClickListener {
            val originLocation =
                "${orderShow?.order?.origin?.address?.location?.latitude},${orderShow?.order?.origin?.address?.location?.longitude}"
            val destinationLocation =
                "${orderShow?.order?.destination?.address?.location?.latitude},${orderShow?.order?.destination?.address?.location?.longitude}"
            U.routing(this, originLocation, destinationLocation)
        }

        txtOrigin.text = orderShow?.order?.origin?.address?.place?.province?.name + "، " +
                orderShow?.order?.origin?.address?.place?.city?.name + "، " +
                orderShow?.order?.origin?.address?.address
        txtDestination.text = orderShow?.order?.destination?.address?.place?.province?.name + "، " +
                orderShow?.order?.destination?.address?.place?.city?.name + "، " +
                orderShow?.order?.destination?.address?.address
        txtBarType.text = barType ?: "-"
        // The unit is added before the digit conversion, so the whole string comes out in Persian
        // digits.
        txtBarWeight.text = U.toPersianNumber("${orderShow?.order?.weight?.toString()} تن")
        // Only the first package's label is shown.
        txtPackagingType.text = orderShow?.order?.packages?.get(0)?.label
        txtBarPrice.text = U.amountToTomanString(orderShow?.order?.value) + currencyToToman
        val billOfLadingId = orderShow?.order?.billOfLadingInfo?.id?.toString()
        // A null or empty id shows "-". Any other id is shown in Persian digits.
        txtBillOfLadingId.text =
            if (billOfLadingId != "" && billOfLadingId != null) U.toPersianNumber(billOfLadingId)
            else "-"
        txtDescription.text = orderShow?.order?.content
        txtToolbarTitle.text = "سفارش " + U.toPersianNumber(orderShow?.order?.orderId.toString())
    }

    private fun getOrder() {
        U.api().getOrder(order?._id.toString()).enqueue(object : Callback<Response<OrderShow>> {
            override fun onResponse(call: Call<Response<OrderShow>>, response: retrofit2.Response<Response<OrderShow>>) {
                val orderShow = response.body()?.data
                // The screen is redrawn only for a successful answer that holds an order.
                // Otherwise the intent's copy stays on screen.
                if (response.isSuccessful && orderShow?.order != null) {
                    order = orderShow.order
                    setData(orderShow)
                }
            }

            override fun onFailure(call: Call<Response<OrderShow>>, t: Throwable) {
                U.re(t)
            }
        })
    }

    private fun enlist() {
        // This is null when permission is missing or no cached fix exists, and the request is
        // still sent with null coordinates.
        val location = lastKnownLocation()
        val post = EnlistPost(edtComment.text.toString(), eCoordinates(location?.latitude, location?.longitude))
        send(U.api().enlist(post, order?._id.toString()), "درخواست شما ثبت شد")
    }

    private fun cancelEnlistment() {
        send(U.api().cancelEnlistment(order?._id.toString()), "درخواست شما لغو شد")
    }

    /**
     * A success flips the button and reloads the orders tab, so its enlisted badge follows.
     */
    private fun send(call: Call<Response<Any>>, successMessage: String) {
        // The loading state is shown before the enqueue and cleared in both callbacks.
        U.loading(this, true)
        call.enqueue(object : Callback<Response<Any>> {
            override fun onResponse(call: Call<Response<Any>>, response: retrofit2.Response<Response<Any>>) {
                U.loading(this@OrderActivity, false)
                if (response.isSuccessful) {
                    // The flag is toggled rather than set, which relies on the button always
                    // making the call opposite to the current state.
                    enlisted = !enlisted
                    setEnlistButton()
                    U.snack(this@OrderActivity, successMessage, SnackType.SnackTypeSuccess)
                    // This reloads the orders tab so its enlisted badge matches.
                    U.refreshOrdersFragment()
                } else {
                    // On an error answer the flag and the label stay as they were.
                    U.rre(this@OrderActivity, response.errorBody())
                }
            }

            override fun onFailure(call: Call<Response<Any>>, t: Throwable) {
                U.re(t)
                U.loading(this@OrderActivity, false)
            }
        })
    }

    private fun lastKnownLocation(): Location? {
        // Either fine or coarse permission is enough.
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // The method does not ask for permission here; it just returns null.
        if (!granted) return null
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The network provider's cached fix is preferred, and GPS is used only when the network
        // provider has none. No new fix is requested.
        return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            ?: locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
    }
}
