/*
 * Sends the typed full name with updateProfile and, on success, stores it under "name" in G.app
 * preferences and switches to MainActivity. The signedUp flag links the request callback to
 * onDestroy: it starts false and becomes true only after a successful response. While it is still
 * false, onDestroy calls clearUserData, which removes every stored session key. U.loading is
 * turned on before the request and off in both callbacks.
 */
package net.dorlarix.driver.Activity.Auth

import android.os.Bundle
import android.view.View
import net.dorlarix.driver.Activity.Base.BaseActivity
import net.dorlarix.driver.Activity.MainActivity
import net.dorlarix.driver.Model.Post.ProfilePost
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.Custom.CustomEditText
import net.dorlarix.driver.Util.Custom.CustomRegularButton
import net.dorlarix.driver.Util.G
import net.dorlarix.driver.Util.SnackType
import net.dorlarix.driver.Util.U
import retrofit2.Call
import retrofit2.Callback

class SignupActivity : BaseActivity() {

    /**
     * Read only in onDestroy; once set to true it is never reset.
     */
    private var signedUp = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        init()
    }
    
    private fun init() {
        setupViews()
    }

    private fun setupViews() {
        findViewById<CustomRegularButton>(R.id.btnSignup).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fullName = findViewById<CustomEditText>(R.id.edtFullName).text.toString()
                // Only an exactly empty string or a single space is rejected; a value such as two
                // spaces passes, and the name is sent untrimmed.
                if (fullName != "" && fullName != " ") {
                    U.loading(this@SignupActivity, true)
                    val post = ProfilePost(fullName)
                    U.api().updateProfile(post).enqueue(object: Callback<Response<Any>> {
                        override fun onFailure(call: Call<Response<Any>>, t: Throwable) {
                            U.re(t)
                            U.loading(this@SignupActivity, false)
                        }

                        override fun onResponse(call: Call<Response<Any>>, response: retrofit2.Response<Response<Any>>) {
                            if (response.isSuccessful) {
                                // save name to prefs
                                G.app.prefEdit?.putString("name", fullName)
                                G.app.prefEdit?.apply()
                                // Set before U.changeActivity, so when this screen is later
                                // destroyed the session keys survive.
                                signedUp = true
                                U.changeActivity(this@SignupActivity, MainActivity())
                            }
                            // Runs for both outcomes; on a non-2xx response nothing else happens
                            // and signedUp stays false.
                            U.loading(this@SignupActivity, false)
                        }
                    })
                } else {
                    U.snack(this@SignupActivity, "لطفا نام و نام خانوادگی را وارد کنید", SnackType.SnackTypeError)
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving without a saved name drops the session; after a signup it is kept.
        if (!signedUp) clearUserData()
    }

    /**
     * Removes each listed key through the same editor and commits once with apply; "name" is
     * included, so a name saved earlier is cleared too.
     */
    fun clearUserData() {
        G.app.prefEdit?.remove("token")
        G.app.prefEdit?.remove("_id")
        G.app.prefEdit?.remove("username")
        G.app.prefEdit?.remove("mobile")
        G.app.prefEdit?.remove("createdAt")
        G.app.prefEdit?.remove("updatedAt")
        G.app.prefEdit?.remove("loggedInAt")
        G.app.prefEdit?.remove("name")
        G.app.prefEdit?.apply()
    }


}
