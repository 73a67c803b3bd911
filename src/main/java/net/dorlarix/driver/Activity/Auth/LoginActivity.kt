/*
 * Validates the mobile number typed on the login screen, requests a code for it, and then opens
 * VerificationActivity carrying that number. onCreate runs init, which stores this instance in the
 * companion and wires the button. A click checks the field with U.isMobileValid. If the check
 * fails, the field is styled as failed and the message is shown; otherwise doLogin runs. doLogin
 * wraps the sendCode request between U.loading(true) and U.loading(false) calls.
 */
package net.dorlarix.driver.Activity.Auth

import android.app.Activity
import android.os.Bundle
import android.view.View
import net.dorlarix.driver.Activity.Base.BaseActivity
import net.dorlarix.driver.Model.Post.LoginPost
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.Custom.CustomEditText
import net.dorlarix.driver.Util.Custom.CustomRegularButton
import net.dorlarix.driver.Util.Intent
import net.dorlarix.driver.Util.SnackType
import net.dorlarix.driver.Util.U
import retrofit2.Call
import retrofit2.Callback

class LoginActivity : BaseActivity() {
    companion object {
        /**
         * Assigned in init on every creation, so it points at the most recent LoginActivity;
         * reading it before any onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var loginActivity : Activity
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        init()
    }

    private fun init() {
        loginActivity = this
        setupViews()
    }

    private fun setupViews() {
        U.normalEditText(this, findViewById<CustomEditText>(R.id.edtMobile))
        findViewById<CustomRegularButton>(R.id.btnLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // isMobileValid yields a pair: first decides the branch, and second is the message
                // shown in the else branch, where the pair is computed again.
                if (U.isMobileValid(findViewById<CustomEditText>(R.id.edtMobile)).first) {
                    // Resets the field styling, which a previous failed attempt may have changed.
                    U.normalEditText(this@LoginActivity, findViewById<CustomEditText>(R.id.edtMobile))
                    doLogin()
                } else {
                    U.failureEditText(this@LoginActivity, findViewById<CustomEditText>(R.id.edtMobile))
                    U.snack(this@LoginActivity, U.isMobileValid(findViewById<CustomEditText>(R.id.edtMobile)).second, SnackType.SnackTypeError)
                }
            }
        })
    }

    private fun doLogin() {
        U.loading(this@LoginActivity, true)
        // The converted number is both posted and put in the "mobile" extra, so the next screen
        // receives the same form that was sent.
        val mobile = U.toInternationalPhoneNumber(findViewById<CustomEditText>(R.id.edtMobile).text.toString())
        val post = LoginPost(mobile)
        U.api().sendCode(post).enqueue(object : Callback<Response<Any>> {
            override fun onFailure(call: Call<Response<Any>>, t: Throwable) {
                U.re(t)
                U.loading(this@LoginActivity, false)

            }

            override fun onResponse(call: Call<Response<Any>>, response: retrofit2.Response<Response<Any>>) {
                U.loading(this@LoginActivity, false)
                // Retrofit's isSuccessful covers 2xx codes only; other codes pass their error body
                // to U.rre and stay on this screen.
                if (response.isSuccessful) {
                    val intent = Intent(this@LoginActivity, VerificationActivity())
                    intent.putExtra("mobile", mobile)
                    startActivity(intent)
                } else {
                    U.rre(this@LoginActivity, response.errorBody())
                }
            }
        })
    }

}
