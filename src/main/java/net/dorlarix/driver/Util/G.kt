/*
 * Application subclass that, when the process starts, publishes itself through G.app and then
 * prepares process-wide services: the default font, one private SharedPreferences file with a
 * shared editor, connectivity monitoring and analytics. Other code reaches the stored values
 * through G.app.pref and G.app.prefEdit.
 */
package net.dorlarix.driver.Util

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import com.droidnet.DroidNet
import com.google.firebase.analytics.FirebaseAnalytics

import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class G : Application() {

    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    companion object {
        /**
         * Set first in onCreate, so the setup steps after it can already use it; reading it before
         * onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var app: G
    }

    private val PREF_NAME = "dorlarixDriver"
    var pref: SharedPreferences? = null
    /**
     * A single editor created at startup and reused by writers such as U.updateUserPref, so one
     * apply on it commits every edit made so far.
     */
    var prefEdit: SharedPreferences.Editor? = null


    override fun onCreate() {
        super.onCreate()
        app = this
        setupCalligraphy()
        setupSp()
        setupInternetManager()
        setupGoogleAnalytics()
    }



    private fun setupInternetManager() {
        DroidNet.init(this)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        DroidNet.getInstance().removeAllInternetConnectivityChangeListeners()
    }

    private fun setupGoogleAnalytics() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    }


    private fun setupCalligraphy() {
        CalligraphyConfig.initDefault(
                CalligraphyConfig.Builder()
                        .disableCustomViewInflation()
                        .setDefaultFontPath("fonts/IRANYekanMobileRegular.ttf")
                        .build()
        )
    }

    private fun setupSp() {
        pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefEdit = pref?.edit()
    }



}
