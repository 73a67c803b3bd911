/*
 * Drives the current-order tab, page 1 of MainActivity, against the test server. Each test signs
 * in, has load 1001 approved and moves it through steps by API, then opens MainActivity and reads
 * the tab's views. The default time zone is set to UTC before each test and restored after, so the
 * shown times are fixed. Some tests call the fragment's setData directly, or read its private
 * isTimerRunning field by reflection.
 */
package net.dorlarix.driver

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.JsonObject
import net.dorlarix.driver.Activity.MainActivity
import net.dorlarix.driver.Adapter.CurrentOrderActionsAdapter
import net.dorlarix.driver.Fragment.CurrentOrderFragment
import net.dorlarix.driver.Util.Other.ConvertToPersian
import net.dorlarix.driver.Util.U
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

class CurrentOrderTest : AppTest() {
    private val zone = TimeZone.getDefault()
    /**
     * UTC makes the pickup-time text the same on every machine.
     */
    @Before fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    @After fun zone() = TimeZone.setDefault(zone)

    /** The driver signs in, the dispatcher approves load 1001, and the driver then does [steps] through the API. */
    private fun currentOrder(vararg steps: Int) {
        signIn()
        // Approval needs a signed-in driver, and steps need an approved load, so this order is
        // required.
        approve(1001)
        steps(1001, *steps)
    }

    /**
     * By default this waits for the action rows. Pass false when the test checks an empty tab or
     * waits on something else.
     */
    private fun launch(wait: Boolean = true) = open(MainActivity::class.java)
        .also { a -> if (wait) idleUntil { a.rows().isNotEmpty() } }

    /**
     * Page 1 holds the current-order fragment. requireView throws if its view is not created yet.
     */
    private fun MainActivity.v() = getFragment(1).requireView()
    private fun MainActivity.text(id: Int) = v().text(id)
    /**
     * The rows are read from the adapter's list, so no layout pass is needed.
     */
    private fun MainActivity.rows() =
        (v().findViewById<RecyclerView>(R.id.recyclerActionsHistory).adapter as CurrentOrderActionsAdapter).actionsList
    private fun MainActivity.page() = findViewById<ViewPager>(R.id.viewPager).currentItem
    private fun MainActivity.swipe() = pullToRefresh(v().findViewById(R.id.swipRefresh))
    private fun MainActivity.click(id: Int) = v().findViewById<View>(id).performClick()

    @Test
    fun showsOrder() {
        // Steps 1 and 2 are done, so step 3 is the one in progress.
        currentOrder(1, 2)
        val a = launch()
        // With a current order, MainActivity opens on page 1 rather than the orders tab.
        assertEquals(1, a.page())
        assertEquals("سفارش ۱۰۰۱", a.findViewById<TextView>(R.id.txtToolbarTitle).text)
        // The expected texts line up one-to-one with the view ids listed below.
        assertEquals(listOf("آقا", "علی محمدی", "۰۹۱۲۱۱۱۰۰۰۱", "تهران، تهران، میدان آزادی، خیابان لشکری، انبار شماره ۱۲",
            "خانم", "زهرا حسینی", "۰۹۱۵۱۱۱۰۰۰۲", "خراسان رضوی، مشهد، بلوار توس، شهرک صنعتی توس، فاز ۲",
            "۴۶,۸۰۰,۰۰۰ تومان", "آنلاین", "شرکت حمل و نقل آریا بار", "تهران، جاده مخصوص کرج، کیلومتر ۸",
            "پالت", "۱۸ تن", "۲۴۰,۰۰۰,۰۰۰ تومان", "۹۸۰۰۰۰۱", "يکشنبه ۲ فروردين ۱۴۰۵ - ۵:۳۰", "کاشی و سرامیک", "حرکت به سمت مقصد"),
            listOf(R.id.txtOriginGender, R.id.txtOriginContactName, R.id.txtOriginContactNumber, R.id.txtOriginAddress,
                R.id.txtDestinationGender, R.id.txtDestinationContactName, R.id.txtDestinationContactNumber, R.id.txtDestinationAddress,
                R.id.txtShare, R.id.txtPaymentMethod, R.id.txtBillOfLadingProviderName, R.id.txtBillOfLadingProviderAddress,
                R.id.txtPackagingType, R.id.txtBarWeight, R.id.txtBarPrice, R.id.txtBillOfLadingId, R.id.txtPickupDate,
                R.id.txtContent, R.id.btnAction).map { a.text(it) })
        // The logo is loaded through Picasso, whose provider AppTest sets up.
        assertNotNull(a.v().findViewById<ImageView>(R.id.imgBillOfLadingLogo).drawable)
        // rows: done, done, in progress, pending...
        val rv = a.v().findViewById<RecyclerView>(R.id.recyclerActionsHistory)
        fun row(i: Int, id: Int) = row(rv, i).findViewById<TextView>(id)
        assertEquals(6, rv.adapter!!.itemCount)
        // Row 1 is done, so it uses the plain label in light gray.
        assertEquals(View.VISIBLE, row(1, R.id.txtLabel).visibility)
        assertEquals(a.getColor(R.color.colorLightGray), row(1, R.id.txtLabel).currentTextColor)
        assertTrue(row(1, R.id.txtDescription).text.contains("۱۴۰"))
        // Row 2 is in progress, so it shows the bold label and text.
        assertEquals(View.VISIBLE, row(2, R.id.txtLabelBold).visibility)
        assertEquals("درحال انجام", row(2, R.id.txtDescriptionBold).text)
        assertEquals(View.GONE, row(3, R.id.txtLabelBold).visibility)
        // A pending row shows no bold label and only dashes as its description.
        assertEquals("------------", row(3, R.id.txtDescription).text)
    }

    /**
     * The driver is enlisted but not approved, so the tab is empty and the app stays on page 2.
     * After approval and all five steps, a swipe brings the approval snack. One second later the
     * app moves to page 1, and finishing the last step empties the tab again.
     */
    @Test
    fun orderAppearingWhileEmptyOpensTabAndLastStepFinishes() {
        signIn()
        enlist(1001)
        val a = launch(false)
        idleUntil { a.v().findViewById<View>(R.id.frameCurrentOrder).visibility == View.GONE }
        assertEquals(View.VISIBLE, a.v().findViewById<View>(R.id.lnrEmptyCurrentOrder).visibility)
        assertEquals(2, a.page())
        server.approve("load-1001", null)
        steps(1001, 1, 2, 3, 4, 5)
        a.swipe()
        a.waitSnack("درخواست حمل بار شما تایید شد")
        // The move to page 1 is checked only after the looper clock has advanced one second.
        advance(1)
        assertEquals(1, a.page())
        idleUntil { a.text(R.id.btnAction) == "تحویل بار به گیرنده" }
        a.click(R.id.btnAction)
        confirm()
        a.waitSnack("سفارش شما به پایان رسید")
        assertEquals(View.VISIBLE, a.v().findViewById<View>(R.id.lnrEmptyCurrentOrder).visibility)
    }

    @Test
    fun actionConfirmedThenReloaded() {
        currentOrder()
        val a = launch()
        a.click(R.id.btnAction)
        assertEquals("از انجام این عملیات اطمینان دارید ؟", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txtMessage).text)
        confirm()
        // Both the update snack and the refetched rows, whose first row now has status 3, are
        // awaited.
        idleUntil { snackText(a) == "سفارش جاری بروزرسانی شد" && a.rows().firstOrNull()?.status?.id == 3 }
        assertEquals("بارگیری و صدور بارنامه", a.text(R.id.btnAction))
    }

    @Test
    fun cancelRequestSent() {
        currentOrder()
        val a = launch()
        a.click(R.id.btnEnlistCancelOrder)
        // The text typed into the dialog field is what the server records as the cancel message.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edtDescription).setText("بار آماده نیست")
        confirm()
        a.waitSnack("درخواست لغو شما در اسرع وقت پیگیری خواهد شد")
        assertEquals("بار آماده نیست", server.cancelRequests()[0]["message"].asString)
    }

    @Test
    fun routingButtons() {
        currentOrder()
        val a = launch()
        a.click(R.id.btnRoutingToOrigin)
        val nav = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, nav.action)
        // The navigation target is the origin's coordinates.
        assertEquals("google.navigation:q=35.6997, 51.338", nav.dataString)
        a.click(R.id.btnRoutingOriginToDestination)
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=35.6997, 51.338&destination=36.357, 59.476",
            shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun swipeRefreshesWithoutLeavingTab() {
        currentOrder()
        val a = launch()
        // Any page other than 1 shows that the refresh does not move the pager.
        a.findViewById<ViewPager>(R.id.viewPager).currentItem = 3
        steps(1001, 1)
        a.swipe()
        idleUntil { a.text(R.id.btnAction) == "بارگیری و صدور بارنامه" }
        assertEquals(3, a.page())
        // The refresh indicator is cleared once the reload answers.
        assertFalse(a.v().findViewById<SwipeRefreshLayout>(R.id.swipRefresh).isRefreshing)
    }

    /** On the road with location permitted and the network provider [networkOn]: the report sent from a fix of [provider]. */
    private fun firstReport(networkOn: Boolean, provider: String): JsonObject {
        // Steps 1 to 3 put the load on the road, where location reports run. Permissions and
        // providers are set before launch. The fix is simulated again on every poll until the
        // server holds a report, since the listener may register after launch.
        currentOrder(1, 2, 3)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            // Turning the network provider off makes the GPS provider the source of the fix.
            setProviderEnabled(NETWORK_PROVIDER, networkOn)
            setProviderEnabled(GPS_PROVIDER, true)
        }
        val lm = shadowOf(launch(false).getSystemService(LocationManager::class.java))
        val fix = Location(provider).apply { latitude = 35.9; longitude = 53.1 }
        idleUntil { lm.simulateLocation(provider, fix); server.locations().isNotEmpty() }
        return server.locations()[0]
    }

    @Test
    fun locationSentOnRoad() {
        val sent = firstReport(true, NETWORK_PROVIDER)
        // The report is tied to the load through orderId.
        assertEquals("load-1001", sent["orderId"].asString)
        assertEquals(35.9, sent["latitude"].asDouble, 1e-9)
        assertEquals(53.1, sent["longitude"].asDouble, 1e-9)
    }

    @Test
    fun locationFromGpsWhenNetworkProviderIsOff() {
        assertEquals(35.9, firstReport(false, GPS_PROVIDER)["latitude"].asDouble, 1e-9)
    }

    // grouped ---------------------------------------------------------------------------------

    @Test
    fun genderAndPaymentLabelsAndMissingBillOfLadingId() {
        currentOrder()
        val a = launch()
        // The current order has no bill of lading id, so "-" is shown.
        assertEquals("-", a.text(R.id.txtBillOfLadingId))
        val data = U.api().getCurrentOrder().execute().body()!!.data
        // Gender 1 is shown as the man's title and 2 as the woman's title. Any other code,
        // including 0, 3 and 7, shows both.
        for ((code, method, gender) in listOf(Triple(0, "در مبدا", "آقا/خانم"), Triple(1, "آنلاین", "آقا"),
                Triple(2, "در مقصد", "خانم"), Triple(3, "پس از رسید", "آقا/خانم"), Triple(7, "نامشخص", "آقا/خانم"))) {
            // The fetched data is changed in place and drawn through setData, without another
            // request.
            data.order.payment.method = code
            data.order.origin.contacts[0].gender = code
            data.order.destination.contacts[0].gender = code
            (a.getFragment(1) as CurrentOrderFragment).setData(data)
            assertEquals(listOf(method, gender, gender),
                listOf(R.id.txtPaymentMethod, R.id.txtOriginGender, R.id.txtDestinationGender).map { a.text(it) })
        }
    }

    @Test
    fun inactiveActionShowsDependency() {
        // Steps 1 to 3 are done but step 4, the location report, is not. The arrival action is
        // refused with a snack that names the missing step, and the count of done rows stays at 3.
        currentOrder(1, 2, 3)
        val a = launch()
        assertEquals("رسیدن به مقصد", a.text(R.id.btnAction))
        a.click(R.id.btnAction)
        confirm()
        a.waitSnack("ابتدا مرحله «ثبت موقعیت در مسیر» باید انجام شود")
        assertEquals(3, U.api().getActionsHistory("load-1001").execute().body()!!.data.actions.count { it.status.id == 3 })
    }

    @Test
    fun cancelRequestServerError() {
        currentOrder()
        val a = launch()
        // Only the next cancel request fails. The error snack shows and nothing is recorded.
        server.failNext("cancel-request")
        a.click(R.id.btnEnlistCancelOrder)
        confirm()
        a.waitSnack("خطا. لطفا مجددا تلاش کنید")
        assertTrue(server.cancelRequests().isEmpty())
    }

    /**
     * At status 10, with both providers off, no location-settings prompt appears. Once on the road
     * after steps 1 to 3, it does appear, and its positive button opens the location settings.
     * After steps 4 and 5 the report timer is no longer running.
     */
    @Test
    fun locationReportsStartOnStatus11AndStopOtherwise() {
        currentOrder()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val a = launch(false)
        val lm = shadowOf(a.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(GPS_PROVIDER, false)
        lm.setProviderEnabled(NETWORK_PROVIDER, false)
        idleUntil { a.rows().isNotEmpty() }
        // This lets any prompt that would appear get shown before the test asserts there is none.
        settle()
        fun prompt() = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>()
            .lastOrNull { it.builder.context == a && it.isShowing && it.contentView?.text.toString() == "لطفا موقعیت مکانی خود را فعال کنید" }
        assertNull(prompt()) // status 10: no report, so no location-settings prompt
        steps(1001, 1, 2, 3)
        a.swipe()
        idleUntil { prompt() != null }
        prompt()!!.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).nextStartedActivity.action)
        steps(1001, 4, 5)
        a.swipe()
        idleUntil { a.text(R.id.btnAction) == "تحویل بار به گیرنده" }
        assertFalse(CurrentOrderFragment::class.java.getDeclaredField("isTimerRunning")
            .apply { isAccessible = true }.getBoolean(a.getFragment(1)))
    }

    @Test
    fun persianCalendar() {
        // Each call builds a new converter and returns its year, month and day.
        fun fa(y: Int, m: Int, d: Int) = ConvertToPersian().run { GregorianToPersian(y, m, d); listOf(year, month, day) }
        // These cases test month ends and two Persian new years: Esfand of 1402 ends on the 29th,
        // while 1403 has an Esfand 30.
        assertEquals(listOf(1402, 12, 11), fa(2024, 3, 1))
        assertEquals(listOf(1402, 12, 29), fa(2024, 3, 19))
        assertEquals(listOf(1403, 1, 1), fa(2024, 3, 20))
        assertEquals(listOf(1403, 12, 30), fa(2025, 3, 20))
        assertEquals(listOf(1404, 1, 1), fa(2025, 3, 21))
        // The zone is UTC, so the time in the text matches the input string.
        assertEquals("پنج شنبه ۳۰ اسفند ۱۴۰۳ - ۱۰:۰۵", U.getJalaliDate(U.getDateFromString("2025-03-20T10:05:00.000Z")))
    }
}
