/*
 * Shows the driver's stored mobile number and lets them change their full name. Both values come
 * from the app's shared preferences. The save button finishes the screen when the name is
 * unchanged and rejects an empty name. Otherwise it sends the name through updateProfile. Only
 * after a successful response is the new name written back to preferences and the profile fragment
 * refreshed.
 */
package net.dorlarix.driver.Activity.Profile

import android.os.Bundle

import kotlinx.android.synthetic.main.activity_edit_profile.*

import net.dorlarix.driver.Activity.Base.BaseActivity
import net.dorlarix.driver.Model.Post.ProfilePost
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.G
import net.dorlarix.driver.Util.SnackType
import net.dorlarix.driver.Util.U

import retrofit2.Call
import retrofit2.Callback

class EditProfileActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        init()
    }

    private fun init() {
        setupViews()
    }

    private fun setupViews() {
        btnBack.setOnClickListener {
            finish()
        }

        txtToolbarTitle.text = "ویرایش پروفایل"

        // The stored number is normalized by U.toNormalPhoneNumber and then rendered with Persian
        // digits for display.
        edtMobile.setText(U.toPersianNumber(U.toNormalPhoneNumber(G.app.pref?.getString("mobile","").toString())))

        edtFullName.setText(G.app.pref?.getString("name",""))

        btnUpdateName.setOnClickListener {
            // Comparing with the stored name avoids a request when nothing changed; in that case
            // the button just closes the screen.
            if (G.app.pref?.getString("name","") != edtFullName.text.toString()){
                if (U.isNotEmpty(edtFullName)){
                    updateFullName(edtFullName.text.toString())
                }else{
                    U.snack(this@EditProfileActivity,"لطفا نام و نام خانوادگی را وارد کنید",SnackType.SnackTypeError)
                }
            }else{
                finish()
            }
        }
    }

    /**
     * On failure or a non-2xx response, preferences are left alone, so the stored name stays the
     * last one the server accepted.
     */
    private fun updateFullName(fullname:String){
        U.loading(this,true)

        U.api().updateProfile(ProfilePost(fullname)).enqueue(object : Callback<Response<Any>>{
            override fun onFailure(call: Call<Response<Any>>, t: Throwable) {
                U.re(t)
                U.loading(this@EditProfileActivity,false)
            }

            override fun onResponse(
                call: Call<Response<Any>>,
                response: retrofit2.Response<Response<Any>>
            ) {
                U.loading(this@EditProfileActivity,false)
                if (response.isSuccessful){
                    // Writing the name only after success keeps the unchanged-name check at
                    // btnUpdateName in line with the server.
                    G.app.prefEdit?.putString("name", fullname)
                    G.app.prefEdit?.apply()

                    U.snack(this@EditProfileActivity,"تغییرات با موفقیت انجام شد",SnackType.SnackTypeSuccess)
                    // Refreshes the profile fragment after the preference write, so it can pick up
                    // the new name.
                    U.refreshProfileFragment()
                }else{
                    U.rre(this@EditProfileActivity,response.errorBody())
                }
            }

        })
    }
}
