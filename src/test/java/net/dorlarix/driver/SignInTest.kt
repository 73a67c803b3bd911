/*
 * Covers the way into the app: the splash screen's version and session checks, mobile entry on the
 * login screen, code verification by hand and by incoming SMS, and signup. verification() sends
 * the code through U.api() before building the screen, so server.lastCode holds the right answer
 * when a test enters it. Saved session values are read back through pref to check what each screen
 * stored.
 */
package net.dorlarix.driver

import android.content.Intent
import android.provider.Telephony
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import net.dorlarix.driver.Activity.Auth.LoginActivity
import net.dorlarix.driver.Activity.Auth.SignupActivity
import net.dorlarix.driver.Activity.Auth.VerificationActivity
import net.dorlarix.driver.Activity.MainActivity
import net.dorlarix.driver.Activity.SplashActivity
import net.dorlarix.driver.Model.Post.LoginPost
import net.dorlarix.driver.Util.Custom.CustomBoldButton
import net.dorlarix.driver.Util.Custom.CustomBoldTextView
import net.dorlarix.driver.Util.Custom.CustomRegularButton
import net.dorlarix.driver.Util.Custom.CustomRegularTextView
import net.dorlarix.driver.Util.G
import net.dorlarix.driver.Util.U
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class SignInTest : AppTest() {
    /**
     * The international form of the test mobile 09121234567: the leading 0 becomes 98.
     */
    private val intl = "989121234567"

    private fun pref(key: String) = G.app.pref?.getString(key, null)
    private fun splash() = open(SplashActivity::class.java)

    /** Login screen first (verification finishes it), then a code is sent and verification opens. */
    private fun verification(): ActivityController<VerificationActivity> {
        open(LoginActivity::class.java)
        U.api().sendCode(LoginPost(intl)).execute()
        // The mobile extra carries the international form, the same one the login screen passes
        // on.
        return Robolectric.buildActivity(VerificationActivity::class.java, Intent().putExtra("mobile", intl)).setup()
    }

    private fun enter(a: VerificationActivity, code: String) {
        a.findViewById<EditText>(R.id.edtVerificationCode).setText(code)
        a.findViewById<View>(R.id.btnVerify).performClick()
    }

    @Test
    fun startWithSessionRefreshesProfileAndOpensMain() {
        signIn()
        // Removing the stored name proves that the splash fetched the profile again rather than
        // reusing it.
        G.app.prefEdit?.remove("name")?.commit()
        val a = splash()
        // advance(1) steps the clock each round so the splash's timed steps can run.
        idleUntil { advance(1); a.isFinishing && pref("name") != null }
        assertEquals(MainActivity::class.java.name, nextActivityName(a))
        assertEquals("راننده آزمایشی", pref("name"))
    }

    @Test
    fun versionCheckBranches() {
        server.setUnderMaintenance(true)
        var a = splash()
        idleUntil { snackText(a) != null }
        assertTrue(snackText(a)!!.contains("تعمیر"))
        advance(5)
        // Under maintenance the splash shows a snack and stays put even after five more seconds.
        assertNull(nextActivityName(a))

        server.setUnderMaintenance(false)
        // The profile tab shows the app as version 1.0.0, below the oldest supported 1.1.0, so the
        // update is forced and its negative button exits.
        server.setLatestVersion("1.2.0")
        server.setOldestVersion("1.1.0")
        a = splash()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        var d = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("خروج", d.getActionButton(DialogAction.NEGATIVE).text)
        d.getActionButton(DialogAction.POSITIVE).performClick()
        // The positive button opens the store page for the app's own package.
        assertEquals("market://details?id=net.dorlarix.driver", shadowOf(a).nextStartedActivity.dataString)
        d.getActionButton(DialogAction.NEGATIVE).performClick()
        assertTrue(a.isFinishing)

        // With 0.9.0 as the oldest, 1.0.0 is still supported but older than 1.2.0. The dialog now
        // offers a later option, and the flow goes on to login.
        server.setOldestVersion("0.9.0")
        a = splash()
        // The new dialog is told apart by identity from the one left by the previous splash.
        idleUntil { ShadowDialog.getLatestDialog() !== d }
        d = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("بعدا", d.getActionButton(DialogAction.NEGATIVE).text)
        d.getActionButton(DialogAction.NEGATIVE).performClick()
        idleUntil { advance(1); a.isFinishing }
        assertEquals(LoginActivity::class.java.name, nextActivityName(a))

        // A failed update check gives the connection error snack and no next screen.
        server.failNext("available-updates")
        a = splash()
        idleUntil { snackText(a) != null }
        assertEquals("خطا در ارتباط با سرور", snackText(a))
        advance(5)
        assertNull(nextActivityName(a))
    }

    @Test
    fun loginOpensVerificationWithInternationalNumber() {
        val a = open(LoginActivity::class.java)
        a.findViewById<EditText>(R.id.edtMobile).setText("09121234567")
        a.findViewById<View>(R.id.btnLogin).performClick()
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(VerificationActivity::class.java.name, i.component!!.className)
        assertEquals(intl, i.getStringExtra("mobile"))
        assertNotNull(server.lastCode(intl))
    }

    @Test
    fun mobileChecks() {
        val a = open(LoginActivity::class.java)
        val field = a.findViewById<EditText>(R.id.edtMobile)
        // An empty field and ten digits fail the digit count; eleven digits starting 08 fail the
        // validity check instead.
        for ((mobile, message) in listOf("" to "تعداد ارقام شماره موبایل صحیح نمی باشد",
                "0912123456" to "تعداد ارقام شماره موبایل صحیح نمی باشد", "08121234567" to "شماره موبایل معتبر نمی باشد")) {
            field.setText(mobile)
            // Drawables are cleared before each tap, so the assertion below sees an icon set by
            // that tap.
            field.setCompoundDrawables(null, null, null, null)
            a.findViewById<View>(R.id.btnLogin).performClick()
            assertEquals(message, snackText(a))
            assertNotNull(field.compoundDrawables[0])
        }
        // each snack shows in its own copy and hides after its own time
        assertEquals(listOf("تعداد ارقام شماره موبایل صحیح نمی باشد", "تعداد ارقام شماره موبایل صحیح نمی باشد", "شماره موبایل معتبر نمی باشد"), snacks(a))
        // Eight seconds are enough for all three snacks to hide.
        advance(8)
        assertEquals(listOf<String>(), snacks(a))
        settle()
        assertNull(nextActivityName(a))
        // No invalid number reached the server, so no code exists for it.
        assertNull(server.lastCode(intl))
    }

    @Test
    fun persianDigitViewsShowNullAsEmpty() {
        val a = open(LoginActivity::class.java)
        for (v in listOf(CustomBoldTextView(a), CustomBoldButton(a), CustomRegularTextView(a), CustomRegularButton(a))) {
            v.text = null
            // Setting null must show an empty text, not the word null.
            assertEquals("", v.text.toString())
        }
    }

    @Test
    fun verificationSavesSessionAndOpensSignupOrMain() {
        var a = verification().get()
        // The number is shown in local form with Persian digits.
        assertTrue(a.findViewById<TextView>(R.id.txtMobile).text.contains("۰۹۱۲۱۲۳۴۵۶۷"))
        enter(a, server.lastCode(intl))
        idleUntil { a.isFinishing }
        assertEquals(SignupActivity::class.java.name, nextActivityName(a))
        // The token is stored with its Bearer prefix.
        assertTrue(pref("token")!!.matches(Regex("Bearer \\w+")))
        assertEquals(intl, pref("mobile"))
        // loginActivity is a static reference to the login screen, which verification closes.
        assertTrue(LoginActivity.loginActivity.isFinishing)

        // After signIn the account has a name, so the same code now leads to the main screen.
        signIn()
        a = verification().get()
        enter(a, server.lastCode(intl))
        idleUntil { a.isFinishing }
        assertEquals(MainActivity::class.java.name, nextActivityName(a))
        assertEquals("راننده آزمایشی", pref("name"))
    }

    @Test
    fun codeLengthChecksAndWrongCode() {
        val a = verification().get()
        enter(a, "")
        assertEquals(a.getString(R.string.emptyCode), snackText(a))
        enter(a, "12")
        assertEquals(a.getString(R.string.inCompeleteCode), snackText(a))
        // Picks a four-digit code certain to differ from the one sent.
        enter(a, if (server.lastCode(intl) == "0000") "1111" else "0000")
        a.waitSnack(a.getString(R.string.invalideCode))
        assertFalse(a.isFinishing)
        // A wrong code keeps the screen open and saves no token.
        assertNull(pref("token"))
    }

    @Test
    fun sendAgainAfterCountdownAndChangeNumber() {
        val a = verification().get()
        val again = a.findViewById<View>(R.id.btnSendAgain)
        // The resend button appears exactly at 60 seconds: hidden at 59, visible one second later.
        advance(59)
        assertEquals(View.GONE, again.visibility)
        advance(1)
        assertEquals(View.VISIBLE, again.visibility)
        again.performClick()
        a.waitSnack(a.getString(R.string.sentCode))
        a.findViewById<View>(R.id.btnChangeNumber).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun signupSavesNameAndOpensMain() {
        // name = null signs in without a name, the state that leads to signup.
        signIn(name = null)
        val screen = Robolectric.buildActivity(SignupActivity::class.java).setup()
        val a = screen.get()
        a.findViewById<View>(R.id.btnSignup).performClick()
        assertEquals("لطفا نام و نام خانوادگی را وارد کنید", snackText(a))
        a.findViewById<EditText>(R.id.edtFullName).setText("علی رضایی")
        a.findViewById<View>(R.id.btnSignup).performClick()
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, nextActivityName(a))
        assertEquals("علی رضایی", pref("name"))
        assertEquals("علی رضایی", U.api().getProfile().execute().body()!!.data.user.fullname)
        // Destroying the signup screen must not clear the saved token.
        screen.pause().stop().destroy()
        assertNotNull(pref("token"))
    }

    /** An incoming SMS (a real 3GPP deliver PDU, UCS-2 text) through the manifest's receiver. */
    private fun sms(text: String) {
        // The UTF-16BE bytes are the UCS-2 text the PDU declares; the length octet counts these
        // bytes, two per character here.
        val body = text.toByteArray(Charsets.UTF_16BE)
        // no SMSC, SMS-DELIVER, sender +989121234567, PID 0, DCS UCS-2, timestamp, length, text
        val pdu = byteArrayOf(0, 4, 12, 0x91.toByte(), 0x89.toByte(), 0x19, 0x12, 0x32, 0x54, 0x76, 0, 8,
            0x52, 0x50, 0x11, 0x21, 0x43, 0, 0, body.size.toByte()) + body
        // The pdus array plus a format extra is what the platform's SMS received broadcast
        // carries.
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
        RuntimeEnvironment.getApplication().sendBroadcast(intent)
    }

    @Test
    fun smsWithCodeIsVerifiedByItself() {
        // the SMS permission request (or reading the SMS elsewhere) pauses the screen first
        val a = verification().pause().resume().get()
        // Collects the app broadcasts with action VerifyCodeSms, through which received texts are
        // passed on.
        val forwarded = { shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.filter { it.action == "VerifyCodeSms" } }
        sms("سلام، خوش آمدید")
        settle()
        // A text without the code is passed on unchanged but does not verify.
        assertEquals("سلام، خوش آمدید", forwarded().single().getStringExtra("message"))
        assertFalse(a.isFinishing)
        sms("کد تایید شما: " + server.lastCode(intl))
        // A text carrying the code completes verification without a tap and opens signup, since
        // this account has no name.
        idleUntil { a.isFinishing }
        assertEquals(SignupActivity::class.java.name, nextActivityName(a))
        assertNotNull(pref("token"))
    }
}
