/*
 * Exercises the profile tab and the screens it opens against the test server, after a sign-in that
 * runs before every test. Inputs go in through the local type and click extensions. Results are
 * read back from snacks, dialogs and view texts. The stored helper asks U.api() what the server
 * saved, so each test can check that a screen's submit really reached it.
 */
package net.dorlarix.driver

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import net.dorlarix.driver.Activity.Auth.LoginActivity
import net.dorlarix.driver.Activity.MainActivity
import net.dorlarix.driver.Activity.Profile.BankActivity
import net.dorlarix.driver.Activity.Profile.DriverDetailActivity
import net.dorlarix.driver.Activity.Profile.EditProfileActivity
import net.dorlarix.driver.Activity.Profile.FleetDetailActivity
import net.dorlarix.driver.Activity.SplashActivity
import net.dorlarix.driver.Model.Post.VerifyDriverPost
import net.dorlarix.driver.Util.U
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

class ProfileTest : AppTest() {
    /**
     * Each pair is a view id and the text to put into that EditText, applied in order; an empty
     * string clears the field.
     */
    private fun Activity.type(vararg f: Pair<Int, String>) = f.forEach { (id, s) -> findViewById<EditText>(id).setText(s) }
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /** What the server holds: an inquiry fills the half not asked about from the stored details. */
    private fun stored(card: String? = null, fleet: String? = "2150998") = U.api().verifyDriverDetail(VerifyDriverPost(card, fleet)).execute().body()!!.data

    @Before
    fun login() { signIn() }

    @Test
    fun profileTab() {
        val main = open(MainActivity::class.java)
        // Index 4 of the main screen's fragments holds the profile view.
        val v = main.getFragment(4).requireView()
        // The other texts are compared only after this count has appeared.
        idleUntil { v.text(R.id.txtOrdersCount) == "۰" }
        assertEquals("راننده آزمایشی", v.text(R.id.txtUserFullName))
        assertEquals("v 1.0.0", v.text(R.id.txtVersion))
        assertEquals("۰.۰ کیلومتر", v.text(R.id.txtDistanceTraveled))
        assertEquals("۰ از ۵", v.text(R.id.txtRating))
        mapOf(R.id.btnEditFullname to EditProfileActivity::class.java, R.id.cardFleetDetail to FleetDetailActivity::class.java,
            R.id.cardDriverDetail to DriverDetailActivity::class.java, R.id.cardSetBankDetail to BankActivity::class.java)
            .forEach { (id, c) -> main.click(id); assertEquals(c.name, nextActivityName(main)) }
        main.click(R.id.cardRules)
        val terms = shadowOf(main).nextStartedActivity
        // The rules card opens a view intent for the terms address, not an activity of the app.
        assertEquals(Intent.ACTION_VIEW to "https://app.example/terms/", terms.action to terms.dataString)
        main.click(R.id.cardLogout)
        assertEquals(LoginActivity::class.java.name, nextActivityName(main))
        assertTrue(main.isFinishing)
        // Logout leaves an empty token, and a splash opened afterwards goes to login, the same
        // path as with no session.
        assertEquals("", U.userToken())
        val splash = open(SplashActivity::class.java)
        idleUntil { advance(1); splash.isFinishing }
        assertEquals(LoginActivity::class.java.name, nextActivityName(splash))
    }

    @Test
    fun editName() {
        val profile = open(MainActivity::class.java).getFragment(4).requireView()
        val edit = open(EditProfileActivity::class.java)
        assertEquals(listOf("۰۹۱۲۱۲۳۴۵۶۷", "راننده آزمایشی"), listOf(R.id.edtMobile, R.id.edtFullName).map { edit.window.decorView.text(it) })
        edit.type(R.id.edtFullName to "")
        edit.click(R.id.btnUpdateName)
        assertEquals("لطفا نام و نام خانوادگی را وارد کنید", snackText(edit))
        edit.type(R.id.edtFullName to "علی رضایی")
        edit.click(R.id.btnUpdateName)
        edit.waitSnack("تغییرات با موفقیت انجام شد")
        // The profile view was created before the edit screen, so this checks that the new name
        // reaches an already open tab.
        assertEquals("علی رضایی", profile.text(R.id.txtUserFullName))
        assertEquals("علی رضایی", U.api().getProfile().execute().body()!!.data.user.fullname)
        // A further tap, once the name is saved, closes the screen.
        edit.click(R.id.btnUpdateName)
        assertTrue(edit.isFinishing)
    }

    @Test
    fun fleetDetails() {
        val a = open(FleetDetailActivity::class.java)
        a.click(R.id.btnInquiryFleetDetail)
        assertEquals("لطفا شماره هوشمند ناوگان را وارد کنید", snackText(a))
        a.type(R.id.edtFleetNumber to "2150731")
        a.click(R.id.btnInquiryFleetDetail)
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.txtPlatePartA) != null }
        val d = ShadowDialog.getLatestDialog().window!!.decorView
        // The four plate parts, read in A, B, C, Z order, must match what the server returns for
        // fleet number 2150731.
        assertEquals(listOf("12", "ع", "345", "11"), listOf(R.id.txtPlatePartA, R.id.txtPlatePartB, R.id.txtPlatePartC, R.id.txtPlatePartZ).map { d.text(it) })
        d.findViewById<View>(R.id.btnSetVehicleNumber).performClick()
        a.waitSnack("مشخصات شما با موفقیت ثبت شد")
        // The screen finishes only some time after the success snack, hence the two-second
        // advance.
        advance(2)
        assertTrue(a.isFinishing)
        // Asking by card only makes the server fill the fleet half from storage, so part_a 12
        // proves the fleet choice was saved.
        assertEquals(12, stored("4100231", null).plate_number.part_a)
    }

    @Test
    fun fleetInquiryErrorStatusShowsFollowUp() {
        val a = open(FleetDetailActivity::class.java)
        a.type(R.id.edtFleetNumber to "2999999")
        a.click(R.id.btnInquiryFleetDetail)
        a.waitSnack("پس از بررسی به شما اطلاع داده خواهد شد")
        // Fleet number 2999999 yields the follow-up snack, and no plate dialog is ever shown.
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.txtPlatePartA) != null })
    }

    @Test
    fun driverDetails() {
        val a = open(DriverDetailActivity::class.java)
        a.type(R.id.edtNationalCode to "0071234561", R.id.edtDriverNumber to "4100231")
        a.click(R.id.btnInquiryDriverDetail)
        a.waitSnack("مشخصات شما با موفقیت ثبت شد")
        assertEquals("رضا", stored().first_name)
    }

    @Test
    fun driverDetailBranches() {
        val a = open(DriverDetailActivity::class.java)
        a.click(R.id.btnInquiryDriverDetail)
        // Validation runs in field order: the national code first, then the smart card number.
        assertEquals("لطفا کد ملی را وارد کنید", snackText(a))
        a.type(R.id.edtNationalCode to "0012345679")
        a.click(R.id.btnInquiryDriverDetail)
        assertEquals("لطفا شماره کارت هوشمند را وارد کنید", snackText(a))
        a.type(R.id.edtDriverNumber to "4999999")
        a.click(R.id.btnInquiryDriverDetail)
        a.waitSnack("کارت هوشمند راننده یافت نشد")
        // A card that is not found leaves no national id on the server.
        assertEquals("", stored().national_id)
        val choice = a.findViewById<RadioGroup>(R.id.radioDriverNumber)
        // The driver-number choice stays hidden until the second certificate option is checked.
        // Choosing radioIHavent then hides the card field, so the submit goes through without it.
        assertEquals(View.GONE, choice.visibility)
        a.findViewById<RadioGroup>(R.id.radioCertificate).check(R.id.radioCertificate2)
        assertEquals(View.VISIBLE, choice.visibility)
        choice.check(R.id.radioIHavent)
        assertEquals(View.GONE, a.findViewById<View>(R.id.edtDriverNumber).visibility)
        a.click(R.id.btnInquiryDriverDetail)
        a.waitSnack("مشخصات شما با موفقیت ثبت شد")
        // This time the same national code is stored, with no card number given.
        assertEquals("0012345679", stored().national_id)
    }

    @Test
    fun bankDetails() {
        val a = open(BankActivity::class.java)
        idleUntil { !U.dialog!!.isShowing } // the saved account has loaded
        a.type(R.id.edtFullName to "رضا احمدی", R.id.edtCity to "تهران", R.id.edtBankName to "ملت", R.id.edtSheba to "1234567890123456789012")
        a.click(R.id.btnSetBankDetail)
        a.waitSnack("اطلاعات بانکی شما با موفقیت ثبت شد")
        // A second screen reads the account back, so its fields must come from the server and not
        // from the first screen's views.
        val b = open(BankActivity::class.java).window.decorView
        idleUntil { b.text(R.id.edtSheba) == "1234567890123456789012" }
        assertEquals(listOf("رضا احمدی", "تهران", "ملت"), listOf(R.id.edtFullName, R.id.edtCity, R.id.edtBankName).map { b.text(it) })
    }

    @Test
    fun bankChecks() {
        val a = open(BankActivity::class.java)
        idleUntil { !U.dialog!!.isShowing } // the saved account has loaded
        a.type(R.id.edtFullName to "رضا احمدی", R.id.edtCity to "تهران", R.id.edtSheba to "1234567890123456789012")
        a.click(R.id.btnSetBankDetail)
        // With the bank name missing, the empty-field check fires before the Sheba length check.
        assertEquals("لطفا همه فیلدها را وارد کنید", snackText(a))
        a.type(R.id.edtBankName to "ملت", R.id.edtSheba to "123456789012345678901")
        a.click(R.id.btnSetBankDetail)
        // 21 digits fail; exactly 22 are needed.
        assertEquals("شماره شبا باید ۲۲ رقم باشد", snackText(a))
        // Neither rejected submit reached the server, so the stored Sheba code is still empty.
        assertEquals("", U.api().getProfile().execute().body()!!.data.user.bankInfo.shebaCode)
    }

    @Test
    fun noInternetDialog() {
        val a = open(EditProfileActivity::class.java)
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val (cm, online) = shadowOf(manager) to manager.activeNetworkInfo
        // flip swaps the shadow's active network, broadcasts the connectivity change, then calls
        // settle(50) so the change is handled before the next step.
        fun flip(info: NetworkInfo) { cm.setActiveNetworkInfo(info); app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)); settle(50) }
        flip(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        // A second offline notice while the dialog is up must not leave an extra dialog open once
        // the network returns.
        a.onInternetConnectivityChanged(false) // a second notice before the reconnect
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing && texts(d.window!!.decorView).any { it.text.toString() == "اتصال اینترنت برقرار نیست" })
        flip(online)
        // After reconnecting, no dialog shown during the test is still showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }
}
