/*
 * Decides the first screen at launch: it goes full screen, posts the installed version name to
 * versionControl and branches on the reply. A maintenance flag shows an indefinite error snackbar
 * and stops there. An available update opens a dialog; otherwise checkIsUserGuest waits and then
 * switches to LoginActivity or MainActivity, depending on whether a token is stored. In the forced
 * dialog the negative button finishes this activity; in the optional one it continues to
 * checkIsUserGuest. A failed request or a non-2xx reply leaves the user on this screen.
 */
package net.dorlarix.driver.Activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import com.afollestad.materialdialogs.MaterialDialog
import net.dorlarix.driver.Activity.Auth.LoginActivity
import net.dorlarix.driver.Activity.Base.BaseActivity
import net.dorlarix.driver.Model.Post.VersionControlPost
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.Model.VersionControl
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.Custom.CustomSnackbar
import net.dorlarix.driver.Util.G
import net.dorlarix.driver.Util.SnackType
import net.dorlarix.driver.Util.U
import retrofit2.Call
import retrofit2.Callback

class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        init()
    }

    private fun init() {
        U.setFullScreen(this)
        checkVersion()
    }

    private fun checkVersion() {
        val version = U.getVersionName(this)
        val post = VersionControlPost(version)
        U.api().versionControl(post).enqueue(object : Callback<Response<VersionControl>> {
            override fun onFailure(call: Call<Response<VersionControl>>, t: Throwable) {
                // Only U.re is called here, so no navigation follows and the splash stays open.
                U.re(t)
            }

            override fun onResponse(
                call: Call<Response<VersionControl>>,
                response: retrofit2.Response<Response<VersionControl>>
            ) {
                // The body is read before the status check; Retrofit's body() is null for non-2xx
                // replies, but updateInfo is only used in the success branch.
                val responseVC = response.body()
                val updateInfo = responseVC?.data
                if (response.isSuccessful) {
                    // Maintenance is checked before the update flag, so while it is set no dialog
                    // or navigation happens.
                    if (response.body()?.meta?.underMaintenance!!) {
                        U.snack(
                            this@SplashActivity,
                            "سرور در حال تعمیر میباشد؛ لطفا بعدا تلاش کنید.",
                            SnackType.SnackTypeError,
                            CustomSnackbar.LENGTH_INDEFINITE
                        )
                    } else {
                        if (updateInfo?.updateAvailable!!) {
                            // No url is passed, so the default empty string applies and the
                            // dialog's positive button takes the market path.
                            openDialog(updateInfo.forced)
                        } else {
                            checkIsUserGuest()
                        }
                    }
                } else {
                    U.snack(
                        this@SplashActivity,
                        "خطا در ارتباط با سرور",
                        SnackType.SnackTypeError,
                        CustomSnackbar.LENGTH_INDEFINITE
                    )
                }
            }
        })
    }

    /**
     * Both branches build the same dialog except for the negative button: forced finishes this
     * activity, and optional proceeds to checkIsUserGuest. The positive button opens url with
     * ACTION_VIEW when it is non-null and non-empty, or else calls goToMarket; in neither case
     * does it continue into the app.
     */
    private fun openDialog(isForced: Boolean, url: String? = "") {
        if (isForced) {
            MaterialDialog.Builder(this)
                .title("بروزرسانی")
                .content("نسخه جدید محموله در دسترس است")
                .positiveText("بروزرسانی")
                .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                    if (url != null && url != "") {
                        // LINK
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    } else {
                        // MARKET
                        goToMarket()
                    }
                })
                .negativeText("خروج")
                .onNegative(MaterialDialog.SingleButtonCallback { dialog, which ->
                    finish()
                })
                .build().show()
        } else {
            MaterialDialog.Builder(this)
                .title("بروزرسانی")
                .content("نسخه جدید محموله در دسترس است")
                .positiveText("بروزرسانی")
                .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                    if (url != null && url != "") {
                        // LINK
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    } else {
                        // MARKET
                        goToMarket()
                    }
                })
                .negativeText("بعدا")
                .onNegative(MaterialDialog.SingleButtonCallback { dialog, which ->
                    checkIsUserGuest()
                })
                .build().show()
        }
    }

    private fun goToMarket() {
        val appPackageName = packageName
        try {
            // A market: URI needs an installed store app; when none can handle it, the
            // ActivityNotFoundException leads to the web store page instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)
                )
            )
        }
    }

    private fun checkIsUserGuest() {
        // Two nested 1000 ms delays: the token check runs about 1 s after this call, and the
        // screen switch about 2 s after it.
        Handler().postDelayed({
            val pref = G.app.pref
            var activity : Activity
            // A missing token key returns the default "nullPref" and leads to login; if pref
            // itself is null, the null result is not equal to "nullPref", so MainActivity is
            // chosen.
            if ( pref?.getString("token", "nullPref") == "nullPref" ) {
                // token empty
                activity = LoginActivity()
            } else {
                // token exists
                // refresh profile
                U.refreshProfile()
                activity = MainActivity()
            }
                    Handler().postDelayed({
                        U.changeActivity(this@SplashActivity, activity)
                        // finish() removes the splash, so back navigation does not return to it.
                        finish()
                    }, 1000)
        }, 1000)
    }
}
