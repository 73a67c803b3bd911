/*
 * Verifies the mobile number passed in the "mobile" extra with a 4-digit code. The code is either
 * typed into the OTP field or taken from an in-app "VerifyCodeSms" broadcast, and both routes end
 * in verify. A successful check opens the main or signup screen, closes this and the login screen,
 * and stores the returned token and user fields in shared preferences. A 60-second countdown keeps
 * the resend button hidden until it ends. sendAgain hides the button again, restarts the countdown
 * and asks the server for a new code.
 */
package net.dorlarix.driver.Activity.Auth

import android.Manifest
import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.TextView
import com.mukesh.OtpView
import net.dorlarix.driver.Activity.Base.BaseActivity
import net.dorlarix.driver.Activity.MainActivity
import net.dorlarix.driver.Model.Post.LoginPost
import net.dorlarix.driver.Model.Post.VerifyPost
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.Model.User.Login
import net.dorlarix.driver.Model.User.User
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.Custom.CustomBoldTextView
import net.dorlarix.driver.Util.Custom.CustomRegularButton
import net.dorlarix.driver.Util.Custom.CustomRegularTextView
import net.dorlarix.driver.Util.G
import net.dorlarix.driver.Util.SnackType
import net.dorlarix.driver.Util.U
import retrofit2.Call
import retrofit2.Callback

class VerificationActivity : BaseActivity() {


    /**
     * Filled from the intent in setupViews, then sent as-is to verify and in international form by
     * sendAgain.
     */
    var mobile = ""
    var code = ""
    /**
     * Request code passed to requestPermissions for the SMS permission prompt.
     */
    val READ_SMS = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        init()
    }

    private fun init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime-registered receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching smsListener.
            registerReceiver(smsListener, IntentFilter("VerifyCodeSms"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(smsListener, IntentFilter("VerifyCodeSms"))
        }

        setupViews()
        startCounter()
        getSmsPermission()
    }

    private fun setupViews() {
        mobile = intent.getStringExtra("mobile") ?: ""
        // The layout text holds a "*" placeholder that is replaced by the number in its normal
        // display form.
        findViewById<CustomRegularTextView>(R.id.txtMobile).text =
            findViewById<CustomRegularTextView>(R.id.txtMobile).text.toString()
                .replace("*", U.toNormalPhoneNumber(mobile))
        findViewById<CustomRegularButton>(R.id.btnVerify).setOnClickListener { validateCode() }
        findViewById<CustomBoldTextView>(R.id.btnChangeNumber).setOnClickListener {
            finish()
        }
        findViewById<CustomBoldTextView>(R.id.btnSendAgain).setOnClickListener { sendAgain() }
    }


    private fun validateCode() {

        // An empty field and a short one get different messages: "" shows emptyCode, while "12"
        // fails the length check and shows inCompeleteCode.
        if (findViewById<OtpView>(R.id.edtVerificationCode).text.toString() == "") {
            U.snack(this, resources.getString(R.string.emptyCode), SnackType.SnackTypeError)
        } else if (findViewById<OtpView>(R.id.edtVerificationCode).text.toString().length < 4) {
            U.snack(this, resources.getString(R.string.inCompeleteCode), SnackType.SnackTypeError)
        } else {
            // Resets the OTP item background before the request is sent.
            findViewById<OtpView>(R.id.edtVerificationCode)
                .setItemBackgroundResources(R.drawable.bg_white_border)
            verify(findViewById<OtpView>(R.id.edtVerificationCode).text.toString())
        }
    }

    private fun verify(code: String) {
        U.loading(this, true)
        U.api().loginWithCode(VerifyPost(mobile, code))
            .enqueue(object : Callback<Response<Login>> {
                override fun onResponse(
                    call: Call<Response<Login>>,
                    response: retrofit2.Response<Response<Login>>
                ) {

                    val data: Login? = response.body()?.data

                    // Codes other than 200 and 401 only hide the spinner, with no message.
                    when (response.code()) {
                        200 -> {

                            // Spaces are removed before the blank check, so "Ali Reza" becomes
                            // "AliReza" and opens MainActivity, while a name of only spaces
                            // becomes "" and opens SignupActivity.
                            val userFullName = data?.user?.fullname?.replace(" ", "")
                            U.print("userFullName:$userFullName")
                            if (!userFullName.equals("")) {
                                U.changeActivity(this@VerificationActivity, MainActivity())
                            } else {
                                U.changeActivity(this@VerificationActivity, SignupActivity())
                            }

                            saveUserData(data?.user, data?.token)
                            finish()
                            // Closes the earlier login screen through its static reference, so
                            // going back cannot return to the login flow.
                            LoginActivity.loginActivity.finish()
                        }
                        ///////////// wrong code
                        401 -> {
                            U.snack(this@VerificationActivity, resources.getString(R.string.invalideCode), SnackType.SnackTypeError)
                        }
                    }

                    U.loading(this@VerificationActivity, false)

                }

                override fun onFailure(call: Call<Response<Login>>, t: Throwable) {

                    U.re(t)
                    U.loading(this@VerificationActivity, false)
                }


            })

    }


    fun startCounter() {
        val counter = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division by 10000 is 0 below ten seconds and adds a leading zero: 7300
                // ms shows "00:07" and 42500 ms shows "00:42".
                if (millisUntilFinished / 10000 == 0L)
                    findViewById<TextView>(R.id.timer).text =
                        "00:0" + millisUntilFinished / 1000
                else
                    findViewById<TextView>(R.id.timer).text =
                        "00:" + millisUntilFinished / 1000
            }

            override fun onFinish() {
                findViewById<TextView>(R.id.timer).text = ""
                // Resending is possible only from here, once the full minute has passed.
                findViewById<CustomBoldTextView>(R.id.btnSendAgain).visibility = View.VISIBLE
            }
        }
        counter.start()
    }

    @TargetApi(23)
    fun getSmsPermission() {
        // Runtime permissions exist only from API 23. Only READ_SMS is checked, but READ_SMS and
        // RECEIVE_SMS are requested together.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_SMS,
                        Manifest.permission.RECEIVE_SMS
                    ), READ_SMS
                )
            }

        }
    }



    private fun sendAgain() {

        // Hidden again until this new countdown ends.
        findViewById<CustomBoldTextView>(R.id.btnSendAgain).visibility = View.GONE
        startCounter()

        // This local shadows the field with the international form; the field keeps the form used
        // by verify.
        val mobile = U.toInternationalPhoneNumber(mobile)
        U.api().sendCode(LoginPost(mobile)).enqueue(object : Callback<Response<Any>> {
            override fun onResponse(
                call: Call<Response<Any>>,
                response: retrofit2.Response<Response<Any>>
            ) {
                // Only a 200 response gives feedback; other codes are ignored and failures go to
                // U.re.
                when (response.code()) {
                    200 -> {
                        val message =
                            this@VerificationActivity.resources.getString(R.string.sentCode)
                        U.snack(this@VerificationActivity, message, SnackType.SnackTypeSuccess)
                    }

                }
            }

            override fun onFailure(call: Call<Response<Any>>, t: Throwable) {
                U.re(t)
            }
        })

    }

    fun saveUserData(user: User?, token: String?) {

        // The token is stored with a "Bearer " prefix so it can be sent directly as an
        // authorization header value. All writes go through prefEdit?, so nothing is stored if
        // that editor is null.
        if (user != null || !token.equals("")) {
            G.app.prefEdit?.putString("token", "Bearer $token")
            G.app.prefEdit?.putString("_id", user?._id)
            G.app.prefEdit?.putString("username", user?.username)
            G.app.prefEdit?.putString("mobile", user?.mobile)
            G.app.prefEdit?.putString("createdAt", user?.createdAt)
            G.app.prefEdit?.putString("updatedAt", user?.updatedAt)
            G.app.prefEdit?.putString("loggedInAt", user?.loggedInAt)
            G.app.prefEdit?.putString("name", user?.fullname)

            // apply writes the batch to disk in the background; the values are visible in memory
            // right away.
            G.app.prefEdit?.apply()

        }

    }

    // Picks the 4-digit code out of a forwarded SMS and verifies it automatically
    var smsListener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val data = intent.extras?.getString("message") ?: return
            // Every non-digit is stripped. "Your code is 4821" gives "4821" and is verified, while
            // a message with other digits, such as "4821 valid 5 min", gives "48215" and is
            // ignored.
            val code = data.replace("[^0-9]".toRegex(), "")
            if (code.length == 4) verify(code)
        }
    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException.
            // Only that case, recognised by its message, is logged; any other
            // IllegalArgumentException is rethrown.
            unregisterReceiver(smsListener)
        } catch (e: IllegalArgumentException) {
            val message = e.message!!
            if (message.contains("Receiver not registered")) {
                Log.i("TAG", "Tried to unregister the reciver when it's not registered")
            } else {
                throw e
            }
        }
    }

    private fun checkSms() {
    }
}
