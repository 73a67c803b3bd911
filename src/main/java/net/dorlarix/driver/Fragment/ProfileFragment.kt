/*
 * Fills the driver's profile screen. It shows the stored name and the app version, loads trip
 * stats from the server, and wires cards that open the profile editors, the rules page and logout.
 * Stats arrive asynchronously and overwrite only the three stat texts. Logout removes the stored
 * account keys before opening the login screen.
 */
package net.dorlarix.driver.Fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import net.dorlarix.driver.Activity.Auth.LoginActivity
import net.dorlarix.driver.Activity.Profile.BankActivity
import net.dorlarix.driver.Activity.Profile.DriverDetailActivity
import net.dorlarix.driver.Activity.Profile.EditProfileActivity
import net.dorlarix.driver.Activity.Profile.FleetDetailActivity
import net.dorlarix.driver.Model.Profile.Stats
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.R
import net.dorlarix.driver.Util.Custom.CustomBoldTextView
import net.dorlarix.driver.Util.G
import net.dorlarix.driver.Util.U

import retrofit2.Call
import retrofit2.Callback

class ProfileFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    private fun init() { setupViews() }

    fun setupViews() {
        // The empty default means no stored name, and in that case the name text from the layout
        // is left as it is.
        val fullName = G.app.pref?.getString("name", "")
        if (fullName != "") requireView().findViewById<CustomBoldTextView>(R.id.txtUserFullName).text = fullName
        requireView().findViewById<TextView>(R.id.txtVersion).text = "v " + U.getVersionName(activity as Activity)

        // The request starts before the click listeners are set. Until it answers, the stat fields
        // keep their layout text.
        getDriverStats()

        requireView().findViewById<TextView>(R.id.btnEditFullname)
            .setOnClickListener { U.changeActivity(activity!!, EditProfileActivity()) }
        requireView().findViewById<CardView>(R.id.cardFleetDetail)
            .setOnClickListener { U.changeActivity(activity!!, FleetDetailActivity()) }
        requireView().findViewById<CardView>(R.id.cardDriverDetail)
            .setOnClickListener { U.changeActivity(activity!!, DriverDetailActivity()) }
        requireView().findViewById<CardView>(R.id.cardSetBankDetail)
            .setOnClickListener { U.changeActivity(activity!!, BankActivity()) }
        requireView().findViewById<CardView>(R.id.cardRules)
            .setOnClickListener {
                // Hands the link to whichever installed app handles ACTION_VIEW for that URI.
                val openURL = Intent(Intent.ACTION_VIEW)
                openURL.data = Uri.parse("https://app.example/terms/")
                startActivity(openURL)
            }
        requireView().findViewById<CardView>(R.id.cardLogout)
            .setOnClickListener {
                // Keys are removed first, then login is opened, then the host is finished so Back
                // cannot return to the signed-in screens.
                clearUserData()
                U.changeActivity(activity!!, LoginActivity())
                activity!!.finish()
            }
    }

    private fun getDriverStats() {
        U.api().getStats().enqueue(object : Callback<Response<Stats>> {
            override fun onFailure(call: Call<Response<Stats>>, t: Throwable) { U.re(t) }
            override fun onResponse(call: Call<Response<Stats>>, response: retrofit2.Response<Response<Stats>>) {
                // An answer that comes after the view is gone has nothing left to update.
                if (view == null) return
                val res = response.body()?.data
                // A failing HTTP status goes to U.rre with the error body. A successful answer
                // without data changes nothing.
                if (response.isSuccessful) {
                    if (res != null) {
                        val distance = res.distance_traveled
                        // Each field falls back independently. A null distance shows "-", and a
                        // null rating shows a fixed fallback text. For example, rating 4.5 shows
                        // "4.5" followed by the suffix, and orders_count 12 shows "12".
                        requireView().findViewById<CustomBoldTextView>(R.id.txtDistanceTraveled).text = if (distance == null) "-" else "$distance کیلومتر"
                        val rating = res.rating?.toString()
                        requireView().findViewById<CustomBoldTextView>(R.id.txtRating).text = if (rating == null) "۰ از ۵" else "$rating از ۵"
                        val orderCount = res.orders_count?.toString()
                        requireView().findViewById<CustomBoldTextView>(R.id.txtOrdersCount).text = orderCount ?: "-"
                    }
                } else U.rre(activity as Activity, response.errorBody())
            }
        })
    }

    /**
     * Removes eight account keys through the shared editor and commits them with a single apply,
     * which writes in the background. Other preference keys are kept. If prefEdit is null, nothing
     * is removed.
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
