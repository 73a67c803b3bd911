/*
 * Lets the user look up the number typed in edtFleetNumber and then confirm the vehicle plate the
 * server returns for it. The inquiry button checks the field, then setChanges posts the number to
 * verifyDriverDetail and, if a successful response carries data, fills the four plate parts into a
 * custom dialog and shows it. That dialog's button calls setVehicleDetail, which posts the same
 * number with accepted set and closes the dialog whatever the outcome. On success it also calls
 * U.refreshProfile and finishes the activity. The dialog field links the two requests, so
 * confirmation can only start from a dialog an inquiry has shown.
 */
package net.dorlarix.driver.Activity.Profile

import android.os.Bundle
import android.os.Handler
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog

import kotlinx.android.synthetic.main.activity_fleet_detail.*

import net.dorlarix.driver.Activity.Base.BaseActivity
import net.dorlarix.driver.Model.Post.VerifyDriverPost
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.SnackType
import net.dorlarix.driver.Util.U

import net.dorlarix.driver.Model.Profile.VerifyDriverDetail
import net.dorlarix.driver.Model.Response

import retrofit2.Call
import retrofit2.Callback

class FleetDetailActivity : BaseActivity() {

    /**
     * Null until an inquiry returns data. Holds the shown dialog so that both callbacks in
     * setVehicleDetail can dismiss it.
     */
    var dialog: MaterialDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fleet_detail)
        init()
    }

    private fun init() {
        setupViews()
    }

    private fun setupViews() {
        txtToolbarTitle.text = "مشخصات ناوگان"

        btnBack.setOnClickListener {
            finish()
        }

        btnInquiryFleetDetail.setOnClickListener {
            // An empty field never reaches the network; the user gets an error snack instead.
            if (U.isNotEmpty(edtFleetNumber)) {
                setChanges()
            } else {
                U.snack(
                    this@FleetDetailActivity,
                    "لطفا شماره هوشمند ناوگان را وارد کنید",
                    SnackType.SnackTypeError
                )
            }
        }
    }

    private fun setChanges() {
        U.loading(this, true)
        // The dialog view is inflated and its plate fields are looked up before the request is
        // sent, so the callback only has to fill them in.
        val viewToCenter = layoutInflater.inflate(R.layout.layout_inquiry_vehicle_detail, null)
        val txtPlatePartA: TextView = viewToCenter.findViewById(R.id.txtPlatePartA)
        val txtPlatePartB: TextView = viewToCenter.findViewById(R.id.txtPlatePartB)
        val txtPlatePartC: TextView = viewToCenter.findViewById(R.id.txtPlatePartC)
        val txtPlatePartZ: TextView = viewToCenter.findViewById(R.id.txtPlatePartZ)
        val btnSetVehicleNumber: TextView = viewToCenter.findViewById(R.id.btnSetVehicleNumber)

        val dailogBuilder = MaterialDialog.Builder(this@FleetDetailActivity)
        dailogBuilder.customView(viewToCenter, false).build()

        // The number is read when the button is clicked, so it matches the text that was just
        // checked.
        val fleetNo: String = edtFleetNumber.text.toString()
        val request = VerifyDriverPost(vehicleID = fleetNo)
        U.api().verifyDriverDetail(request).enqueue(object : Callback<Response<VerifyDriverDetail>> {
            override fun onFailure(call: Call<Response<VerifyDriverDetail>>, t: Throwable) {
                U.re(t)
                U.loading(this@FleetDetailActivity, false)
            }

            override fun onResponse(
                call: Call<Response<VerifyDriverDetail>>,
                response: retrofit2.Response<Response<VerifyDriverDetail>>
            ) {
                // U.loading is called with false before the result is checked, so this happens on
                // success, on non-success and on an empty body alike.
                U.loading(this@FleetDetailActivity, false)
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    // A successful response with a missing body or null data shows neither a
                    // dialog nor a snack.
                    if (data != null) {
                        txtPlatePartA.text = data.plate_number.part_a.toString()
                        txtPlatePartB.text = data.plate_number.part_b
                        txtPlatePartC.text = data.plate_number.part_c.toString()
                        txtPlatePartZ.text = data.plate_number.part_z.toString()
                        // The listener is attached only after the plate fields are filled, so
                        // confirming always follows a shown inquiry result.
                        btnSetVehicleNumber.setOnClickListener {
                            setVehicleDetail()
                        }
                        dialog = dailogBuilder.show()
                    }
                } else {
                    U.snack(
                        this@FleetDetailActivity,
                        "پس از بررسی به شما اطلاع داده خواهد شد",
                        SnackType.SnackTypeSuccess
                    )
                }
            }
        })
    }

    fun setVehicleDetail(){
        // Reads the field again instead of reusing the value sent in the inquiry, so this posts
        // whatever the field holds when the dialog button is pressed.
        val fleetNo: String = edtFleetNumber.text.toString()
        // Same endpoint as the inquiry; accepted = true is the only difference in the request.
        val request = VerifyDriverPost(vehicleID = fleetNo, accepted = true)
        U.api().verifyDriverDetail(request).enqueue(object : Callback<Response<VerifyDriverDetail>> {
            override fun onFailure(call: Call<Response<VerifyDriverDetail>>, t: Throwable) {
                U.re(t)
                U.loading(this@FleetDetailActivity, false)
                dialog?.dismiss()
            }

            override fun onResponse(
                call: Call<Response<VerifyDriverDetail>>,
                response: retrofit2.Response<Response<VerifyDriverDetail>>
            ) {
                U.loading(this@FleetDetailActivity, false)
                // The dialog is dismissed before the status check, so it closes on both success
                // and server error.
                dialog?.dismiss()
                if(response.isSuccessful){
                    U.snack(this@FleetDetailActivity, "مشخصات شما با موفقیت ثبت شد", SnackType.SnackTypeSuccess)
                    U.refreshProfile()
                    // Close the screen once the confirmation has had time to show
                    Handler().postDelayed({
                        finish()
                    }, 1500)
                } else {
                    // Non-2xx confirmations pass the raw error body to U.rre, and the screen stays
                    // open so the user can retry.
                    U.rre(this@FleetDetailActivity, response.errorBody())
                }
            }
        })
    }
}
