/*
 * Collects a driver's national code and, optionally, a smart-card number, then saves them to the
 * profile on the server. The certificate radio group decides whether the driver is asked if they
 * have a card; the have/haven't group decides whether the card-number field is shown and what the
 * submit button says. With a card, inquiryDriverDetail first checks the number through
 * verifyDriverDetail, and only on success calls setDriverDetail(true). Without a card,
 * setDriverDetail(false) sends only the national code. Each request turns the loading indicator on
 * before it starts and off in both callbacks.
 */
package net.dorlarix.driver.Activity.Profile

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog

import kotlinx.android.synthetic.main.activity_driver_detail.*

import net.dorlarix.driver.Activity.Base.BaseActivity
import net.dorlarix.driver.Model.Post.ProfilePost
import net.dorlarix.driver.Model.Post.VerifyDriverPost
import net.dorlarix.driver.Model.Profile.VerifyDriverDetail
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.SnackType
import net.dorlarix.driver.Util.U

import retrofit2.Call
import retrofit2.Callback

class DriverDetailActivity : BaseActivity(){
    /**
     * Dismissed through a safe call in both updateProfile callbacks, so those calls do nothing
     * while it is null.
     */
    var dialog:MaterialDialog?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_detail)
        init()
    }

    private fun init() {
        setupViews()
    }

    private fun setupViews() {
        txtToolbarTitle.text = "مشخصات راننده"

        btnBack.setOnClickListener{
            finish()
        }

        // The certificate group is set up first, so its initial check runs before the have/haven't
        // group has a listener attached.
        setupRadioCertificate()
        setupRadioFleetNumber()
        btnInquiryDriverDetail.setOnClickListener {
            // The national code is required on both paths, so this check runs before the card
            // choice is read.
            if (U.isNotEmpty(edtNationalCode)){
                // If neither have/haven't button is checked, the id is -1, no branch matches and
                // nothing is sent.
                when(radioDriverNumber.checkedRadioButtonId){
                    R.id.radioIHave->{
                        if (U.isNotEmpty(edtDriverNumber)){
                            inquiryDriverDetail()
                        }else{
                            U.snack(this@DriverDetailActivity,"لطفا شماره کارت هوشمند را وارد کنید",SnackType.SnackTypeError)
                        }
                    }
                    // With no card there is nothing to verify, so the profile update is sent
                    // directly with only the national code.
                    R.id.radioIHavent->{
                        setDriverDetail(false)
                    }
                }
            }else{
                U.snack(this@DriverDetailActivity,"لطفا کد ملی را وارد کنید",SnackType.SnackTypeError)
            }

        }

    }

    private fun setupRadioCertificate() {
        // Choosing the first certificate hides the have/haven't question and forces "have", so the
        // card number becomes mandatory; choosing the second shows the question again and keeps
        // whatever was checked before.
        radioCertificate.setOnCheckedChangeListener { radioGroup, i ->
            when(i){
                R.id.radioCertificate1->{
                    toggleDriverNumber(true)
                    toggleRadioDriverNumber(false)
                    // This check fires the have/haven't listener only if that listener is already
                    // attached, which is why toggleDriverNumber(true) is also called directly
                    // above.
                    radioDriverNumber.check(R.id.radioIHave)
                }
                R.id.radioCertificate2->{
                    toggleRadioDriverNumber(true)
                }
            }
        }
        // Selects the first certificate on screen creation, which hides the have/haven't group and
        // checks "have" through the listener.
        radioCertificate.check(R.id.radioCertificate1)
    }

    private fun setupRadioFleetNumber() {
        // Keeps the card-number field and the button label in step with the choice, so the label
        // reflects whether a verification request or a direct save will follow.
        radioDriverNumber.setOnCheckedChangeListener { _, i ->
            when(i){
                R.id.radioIHave->{
                    toggleDriverNumber(true)
                    btnInquiryDriverDetail.text = "استعلام"
                }
                R.id.radioIHavent->{
                    toggleDriverNumber(false)
                    btnInquiryDriverDetail.text = "تایید"
                }
            }
        }
        radioDriverNumber.check(R.id.radioIHave)
    }

    private fun toggleDriverNumber(show:Boolean){
        if (show){
            txtTitleDriverNumber.visibility = View.VISIBLE
            edtDriverNumber.visibility = View.VISIBLE
        }else{
            txtTitleDriverNumber.visibility = View.GONE
            edtDriverNumber.visibility = View.GONE
        }
    }

    private fun toggleRadioDriverNumber(show:Boolean){
        if (show){
            radioDriverNumber.visibility = View.VISIBLE
            txtPrefixRadioDriverNumber.visibility = View.VISIBLE
        }else{
            radioDriverNumber.visibility = View.GONE
            txtPrefixRadioDriverNumber.visibility = View.GONE
        }
    }

    /**
     * Verifies the typed card number before saving it; only a successful HTTP response leads to
     * the profile update, so an unverified number is never sent to updateProfile.
     */
    fun inquiryDriverDetail(){
        U.loading(this@DriverDetailActivity,true)

        val view = layoutInflater.inflate(R.layout.layout_inquiry_driver_detail,null)
        val drivingLicenseExpiration = view.findViewById<TextView>(R.id.txtDrivingLicenseExpiration)
        val nationalId = view.findViewById<TextView>(R.id.txtNationalId)
        val firstName = view.findViewById<TextView>(R.id.txtFirstName)
        val lastName = view.findViewById<TextView>(R.id.txtLastName)
        val drivingLicenseNumber = view.findViewById<TextView>(R.id.txtDrivingLicenseNumber)
        val drivingLicenseGrade = view.findViewById<TextView>(R.id.txtDrivingLicenseGrade)
        val setDriverNumber = view.findViewById<TextView>(R.id.btnSetDriverNumber)

        MaterialDialog.Builder(this@DriverDetailActivity)
            .customView(view,false)
            .build()



        // The number is read again in setDriverDetail, so editing the field while this request is
        // in flight changes what gets saved.
        val shcNumber = edtDriverNumber.text.toString()
        val post = VerifyDriverPost(shcNumber)

        U.api().verifyDriverDetail(post).enqueue(object : Callback<Response<VerifyDriverDetail>>{
            override fun onFailure(call: Call<Response<VerifyDriverDetail>>, t: Throwable) {
                U.re(t)
                U.loading(this@DriverDetailActivity,false)
            }

            override fun onResponse(
                call: Call<Response<VerifyDriverDetail>>,
                response: retrofit2.Response<Response<VerifyDriverDetail>>
            ) {
                // Loading is switched off here and switched back on by setDriverDetail, so the
                // indicator briefly drops between the two requests.
                U.loading(this@DriverDetailActivity,false)
                if (response.isSuccessful){
                    setDriverDetail(true)
                }else{
                    // Non-2xx responses pass their error body to U.rre, and the profile is left
                    // unchanged.
                    U.rre(this@DriverDetailActivity,response.errorBody())
                }
            }

        })

    }

    /**
     * Builds the update from the current field values: true sends the national code plus card
     * number, false sends the national code alone. The first argument is null, the slot
     * EditProfileActivity fills with the full name.
     */
    private fun setDriverDetail(shcStatus:Boolean){
        val post:ProfilePost = if (shcStatus){
            val shcNumber = edtDriverNumber.text.toString()
            val nationalCode = edtNationalCode.text.toString()
            ProfilePost(null , nationalCode ,shcNumber)
        }else{
            val nationalCode = edtNationalCode.text.toString()
            ProfilePost(null, nationalCode)
        }

        U.loading(this@DriverDetailActivity,true)

        U.api().updateProfile(post).enqueue(object :Callback<Response<Any>>{
            override fun onFailure(call: Call<Response<Any>>, t: Throwable) {
                U.re(t)
                U.loading(this@DriverDetailActivity,false)
                dialog?.dismiss()
            }

            override fun onResponse(
                call: Call<Response<Any>>,
                response: retrofit2.Response<Response<Any>>
            ) {
                U.loading(this@DriverDetailActivity,false)
                // The dialog is dismissed before the response is checked, so it closes on both
                // success and server error.
                dialog?.dismiss()
                if (response.isSuccessful){
                    U.snack(this@DriverDetailActivity,"مشخصات شما با موفقیت ثبت شد",SnackType.SnackTypeSuccess)
                }else{
                    U.rre(this@DriverDetailActivity,response.errorBody())
                }
            }

        })
    }

}
