/*
 * Screen for viewing and editing the driver's bank details. On create it fetches the profile and
 * fills four fields from the user's bankInfo, if any. The save button reads the fields, validates
 * them, and posts them as a ProfilePost. Each request shows the loading indicator and hides it in
 * both its failure and response callbacks.
 */
package net.dorlarix.driver.Activity.Profile

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import net.dorlarix.driver.Activity.Base.BaseActivity
import net.dorlarix.driver.Model.Post.BankInfo
import net.dorlarix.driver.Model.Post.ProfilePost
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.Model.User.Login
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.Custom.CustomEditText
import net.dorlarix.driver.Util.Custom.CustomRegularButton
import net.dorlarix.driver.Util.SnackType
import net.dorlarix.driver.Util.U
import retrofit2.Call
import retrofit2.Callback

class BankActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank)
        // Runs after setContentView, so the findViewById lookups in setupViews and the callbacks
        // find the layout's views.
        init()
    }

    private fun init() {
        setupViews()
        getData()
    }

    private fun getData() {
        U.loading(this@BankActivity, true)
        U.api().getProfile().enqueue(object : Callback<Response<Login>> {
            override fun onFailure(call: Call<Response<Login>>, t: Throwable) {
                U.re(t)
                U.loading(this@BankActivity, false)
            }

            override fun onResponse(call: Call<Response<Login>>, response: retrofit2.Response<Response<Login>>) {
                U.loading(this@BankActivity, false)

                // Read before the success check; on an unsuccessful response body() is null, so
                // data is null too.
                val data = response.body()?.data
                if (response.isSuccessful) {
                    //success
                    if (data != null && data.user.bankInfo != null) {
                        // Reached only when the user has bankInfo; otherwise the fields stay
                        // blank.
                        findViewById<CustomEditText>(R.id.edtFullName).setText(data.user.bankInfo.fullName)
                        findViewById<CustomEditText>(R.id.edtCity).setText(data.user.bankInfo.city)
                        findViewById<CustomEditText>(R.id.edtBankName).setText(data.user.bankInfo.bankName)
                        // The code is shown through U.shebaRemoveIR, while updateProfile passes
                        // the edited text through U.shebaAddIR before validating and sending.
                        findViewById<CustomEditText>(R.id.edtSheba).setText(U.shebaRemoveIR(data.user.bankInfo.shebaCode))
                    }
                } else {
                    //error
                    U.rre(this@BankActivity, response.errorBody())
                }
            }
        })
    }

    private fun setupViews() {
        findViewById<TextView>(R.id.txtToolbarTitle).text = "مشخصات بانکی"
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<CustomRegularButton>(R.id.btnSetBankDetail).setOnClickListener { updateProfile() }
    }

    private fun updateProfile() {
        val fullName = findViewById<CustomEditText>(R.id.edtFullName).text.toString()
        val bankCity = findViewById<CustomEditText>(R.id.edtCity).text.toString()
        val bankName = findViewById<CustomEditText>(R.id.edtBankName).text.toString()
        // Validation's length rule applies to this transformed value, not to the raw field text.
        val sheba = U.shebaAddIR(findViewById<CustomEditText>(R.id.edtSheba).text.toString())

        val validated = validate(fullName, bankCity, bankName, sheba)
        if (!validated) return
        // BankInfo takes its arguments positionally in the order sheba, city, bank name, full
        // name, which differs from the order the fields are read.
        val bankInfo = BankInfo(sheba, bankCity, bankName, fullName)

        // Only bankInfo is passed by name; the other ProfilePost parameters keep their defaults.
        val profilePost = ProfilePost(bankInfo = bankInfo)

        U.loading(this, true)
        U.api().updateProfile(profilePost).enqueue(object : Callback<Response<Any>?> {
            override fun onFailure(call: Call<Response<Any>?>, t: Throwable) {
                U.re(t)
                U.loading(this@BankActivity, false)
            }

            override fun onResponse(call: Call<Response<Any>?>, response: retrofit2.Response<Response<Any>?>) {
                if (response.isSuccessful) {
                    U.snack(this@BankActivity, "اطلاعات بانکی شما با موفقیت ثبت شد", SnackType.SnackTypeSuccess)
                }
                // Called on every response; Retrofit's errorBody() is null for a successful one.
                U.rre(this@BankActivity, response.errorBody())
                U.loading(this@BankActivity, false)
            }

        })


    }

    /**
     * Stops at the first failing rule and shows its error snack. The emptiness check uses exact
     * equality, so a field of only spaces passes it. For example, a 26-character sheba passes the
     * first rule and fails the second.
     */
    private fun validate(fullname: String, bankCity: String, bankName: String, sheba: String): Boolean {

        if (fullname.equals("") || bankCity.equals("") || bankName.equals("") || sheba.equals("")) {
            U.snack(this, "لطفا همه فیلدها را وارد کنید", SnackType.SnackTypeError)
            return false
        }

        if (sheba.length != 24) {
            U.snack(this, "شماره شبا باید ۲۲ رقم باشد", SnackType.SnackTypeError)
            return false
        }

        return true
    }
}
