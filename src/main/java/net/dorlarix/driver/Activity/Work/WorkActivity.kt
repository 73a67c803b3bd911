package net.dorlarix.driver.Activity.Work

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_work.*

import net.dorlarix.driver.Activity.Base.BaseActivity
import net.dorlarix.driver.Adapter.ActionsHistoryAdapter
import net.dorlarix.driver.Model.CurrentOrder.cAction
import net.dorlarix.driver.Model.Order.OrderShow
import net.dorlarix.driver.Model.Order.osOrder
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.Model.Works.ActionDetail
import net.dorlarix.driver.Model.Works.ActionsHistoryResponse
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.SnackType
import net.dorlarix.driver.Util.U

import retrofit2.Call
import retrofit2.Callback

class WorkActivity : BaseActivity() {
    /**
     * Content type from the intent, shown as the bar type; null is displayed as "-".
     */
    private var barType: String? = null
    /**
     * Status code from the intent, compared with isCanceled, isFinished and inCompelete to pick
     * the status button's colour and text and whether the history list shows; a missing extra
     * defaults to 0, which equals isCanceled.
     */
    private var status: Int = 0
    private val isFinished = 1
    private var isCanceled = 0
    private val inCompelete = 2
    /**
     * Action offered on the status button when the work is incomplete; parsed from the intent's
     * JSON.
     */
    private var action: cAction? = null
    private lateinit var actionsHistoryAdapter: ActionsHistoryAdapter
    /**
     * Backing list shared with actionsHistoryAdapter; getActionsHistory appends to it and then
     * notifies the adapter.
     */
    private val actionList = ArrayList<ActionDetail>()
    /**
     * Order parsed from the intent; later steps read its _id to fetch the action history.
     */
    private var order: osOrder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work)

        val toolbarTitle = findViewById<TextView>(R.id.txtToolbarTitle)
        toolbarTitle.text = "سفارش -"

        // init runs after setContentView because each step looks up views in activity_work.
        init()
    }

    private fun init() {
        // Must run first: it fills barType, status, action and order, which setupViews and the
        // history request read.
        getIntentData()
        // Runs after setData, so for an incomplete order the action label replaces the status text
        // set by setStatusInComplete.
        setupViews()
        setupRecyclerActionsHistory()
    }

    /**
     * The action and orderJson extras are forced non-null with !!, so starting this screen without
     * them throws; status and contentType are optional.
     */
    private fun getIntentData() {
        barType = intent.getStringExtra("contentType")
        status = intent.getIntExtra("status", 0)

        var actionJson = intent.getStringExtra("action")!!
        action = Gson().fromJson(actionJson, cAction::class.java)

        var orderJson = intent.getStringExtra("orderJson")!!
        order = Gson().fromJson(orderJson, osOrder::class.java)

        val orderShow = OrderShow(order)
        setData(orderShow)
    }

    private fun setupViews() {
        val back = findViewById<ImageButton>(R.id.btnBack)
        back.setOnClickListener { finish() }

        // Only an incomplete work gets a clickable status button; finished or canceled ones keep a
        // static label.
        if (status == inCompelete) {
            val workStatus = findViewById<TextView>(R.id.btnWorkStatus)
            workStatus.text = action?.label

            findViewById<TextView>(R.id.btnWorkStatus).setOnClickListener {
                showConfirmAction(action)
            }
        }
    }

    /**
     * Every order field is reached through safe calls, so missing parts do not throw here; a null
     * part joined with + or a template shows as the text "null".
     */
    private fun setData(orderShow: OrderShow?) {
        val currencyToToman = U.currencyToToman(orderShow?.order?.currency)
        val driverShare = U.amountToTomanString(orderShow?.order?.payment?.driverShare) + currencyToToman
        txtDriverShare.text = driverShare

        // Payment Method & User Price
        txtPaymentMethodW.text = when (orderShow?.order?.payment?.method) {
            0 -> "در مبدا"
            1 -> "آنلاین"
            2 -> "در مقصد"
            3 -> "پس از رسید"
            else -> "نامشخص"
        }

        val userPrice = U.amountToTomanString(orderShow?.order?.payment?.userPrice) + currencyToToman
        txtUserPrice.text = userPrice

        // Routing
        findViewById<TextView>(R.id.btnRoutingOriginToDestination).setOnClickListener {
            // Builds a "latitude,longitude" pair for each end, for example 35.7,51.4, which
            // U.routing receives as origin and destination.
            val originLocation =
                "${orderShow?.order?.origin?.address?.location?.latitude},${orderShow?.order?.origin?.address?.location?.longitude}"
            val destinationLocation =
                "${orderShow?.order?.destination?.address?.location?.latitude},${orderShow?.order?.destination?.address?.location?.longitude}"

            U.routing(this, originLocation, destinationLocation)
        }

        // Origin
        txtOrigin.text = orderShow?.order?.origin?.address?.place?.province?.name + "، " +
                orderShow?.order?.origin?.address?.place?.city?.name + "، " +
                orderShow?.order?.origin?.address?.address

        // Destination
        txtDestination.text = orderShow?.order?.destination?.address?.place?.province?.name + "، " +
                orderShow?.order?.destination?.address?.place?.city?.name + "، " +
                orderShow?.order?.destination?.address?.address

        // Bar Type
        txtBarType.text = barType ?: "-"

        // Bar Weight
        val barWeight = U.toPersianNumber("${orderShow?.order?.weight?.toString()} تن")
        txtBarWeight.text = barWeight

        // Packaging Type
        val packagingType = orderShow?.order?.packages?.get(0)?.label
        txtPackagingType.text = packagingType

        // Bar Value
        val barValue = U.amountToTomanString(orderShow?.order?.value) + currencyToToman
        txtBarValue.text = barValue

        // Bill Of Lading Id
        val billOfLadingId = orderShow?.order?.billOfLadingInfo?.id?.toString()
        // A null or empty id shows "-"; any other id is converted with U.toPersianNumber.
        txtBillOfLadingId.text =
            if (billOfLadingId != "" && billOfLadingId != null) U.toPersianNumber(
                billOfLadingId
            )
            else "-"

        // Description
        txtDescription.text = orderShow?.order?.content

        // Status
        if (status == isCanceled) setStatusCanceled()
        else if (status == isFinished) setStatusFinished()
        else if (status == inCompelete) setStatusInComplete()

        // Order Id
        txtToolbarTitle.text = "سفارش " + U.toPersianNumber(orderShow?.order?.orderId.toString())
    }

    fun setStatusFinished() {
        val btnStatus = findViewById<TextView>(R.id.btnWorkStatus)
        btnStatus.setBackgroundColor(resources?.getColor(R.color.colorGreen)!!)
        btnStatus.text = "حمل شده"
    }

    fun setStatusCanceled() {
        val btnStatus = findViewById<TextView>(R.id.btnWorkStatus)
        btnStatus.setBackgroundColor(resources?.getColor(R.color.colorLightGray)!!)
        btnStatus.text = "لغو شده"
    }

    fun setStatusInComplete() {
        val btnStatus = findViewById<TextView>(R.id.btnWorkStatus)
        btnStatus.setBackgroundColor(resources?.getColor(R.color.colorBlue)!!)
        btnStatus.text = "ناتمام"
    }

    private fun setupRecyclerActionsHistory() {
        // The history section is only visible for finished work, but the request below is sent for
        // every status.
        lnrActionsHistory.visibility =
            if (status == isFinished) View.VISIBLE
            else View.GONE
        // The adapter is created before the request so the callback can notify it.
        actionsHistoryAdapter = ActionsHistoryAdapter(this, actionList)
        recyclerActionsHistory.layoutManager = LinearLayoutManager(this)
        recyclerActionsHistory.adapter = actionsHistoryAdapter

        getActionsHistory()
    }

    private fun getActionsHistory() {
        // A null order or _id is sent as the text "null", since toString is called on the nullable
        // value.
        U.api().getActionsHistory(order?._id.toString()).enqueue(object : Callback<Response<ActionsHistoryResponse>> {
            override fun onResponse(
                call: Call<Response<ActionsHistoryResponse>>,
                response: retrofit2.Response<Response<ActionsHistoryResponse>>
            ) {

                progressActionsHistory.visibility = View.GONE

                // A null body also passes this check, because null != 0; orEmpty then makes the
                // loop add nothing.
                if (response.body()?.data?.actions?.size != 0) {
                    if (response.isSuccessful) {
                        // Items are appended without clearing, so a repeated call would duplicate
                        // entries.
                        for (actions in response.body()?.data?.actions.orEmpty())
                            actionList.add(actions)
                        actionsHistoryAdapter.notifyDataSetChanged()
                    }
                }
            }

            // On failure the progress view stays visible; only U.re handles the error.
            override fun onFailure(call: Call<Response<ActionsHistoryResponse>>, t: Throwable) {
                U.re(t)
            }
        })
    }

    private fun showConfirmAction(action: cAction?) {
        // Inflated without a parent because the view is handed to the dialog as its custom view.
        val view = layoutInflater.inflate(R.layout.layout_confirm_action, null)

        val desc = view.findViewById<TextView>(R.id.desc)
        val btnCancel = view.findViewById<TextView>(R.id.btnCancel)
        val btnConfirm = view.findViewById<TextView>(R.id.btnConfirm)

        desc.text = "از انجام این عملیات اطمینان دارید ؟"

        val builder = MaterialDialog.Builder(this)
            .customView(view, false)
            .cancelable(true)
        builder.build()

        val dialog = builder.show()

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        btnConfirm.setOnClickListener {
            // The dialog is dismissed before the action runs, so the loading indicator appears
            // without the dialog over it.
            dialog.dismiss()
            doAction(action)
        }
    }

    private fun doAction(action: cAction?) {
        // A null action or null active flag does nothing at all.
        if (action?.active != null) {
            if (action.active) {
                U.loading(this, true)
                // Sends the action's id; the loading indicator is cleared in both callbacks.
                U.api().action(action.id).enqueue(object : Callback<Response<Any>> {
                    override fun onFailure(call: Call<Response<Any>>, t: Throwable) {
                        U.re(t)
                        U.loading(this@WorkActivity, false)
                    }

                    override fun onResponse(
                        call: Call<Response<Any>>,
                        response: retrofit2.Response<Response<Any>>
                    ) {
                        U.loading(this@WorkActivity, false)
                        // On success the screen returns RESULT_OK to its caller and closes; an
                        // unsuccessful response only clears the loading indicator.
                        if (response.isSuccessful) {
                            U.snack(this@WorkActivity, "عملیات با موفقیت انجام شد", SnackType.SnackTypeSuccess)
                            setResult(RESULT_OK)
                            finish()
                        }
                    }
                })
            } else {
                // An inactive action cannot run; its dependency text, if any, is shown as an error
                // message instead.
                action.dependency?.let { U.snack(this, it, SnackType.SnackTypeError) }
            }
        }
    }
}
