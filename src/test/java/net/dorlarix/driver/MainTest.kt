/*
 * MainBase signs in, opens MainActivity and waits until the orders list has rows and the loading
 * dialog is hidden. It also gives helpers for the title, the orders list and a refresh that waits
 * for the answer. MainTest checks the opening tab and the device registration, and that taps and
 * swipes keep the pager, the bottom bar and the title in step. It also checks the order rows and
 * the extras passed to OrderActivity, replacing rather than adding rows on refresh, recovery after
 * an error, timers stopping when the screen goes, and the empty view.
 */
package net.dorlarix.driver

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.google.firebase.iid.FirebaseInstanceId
import net.dorlarix.driver.Activity.MainActivity
import net.dorlarix.driver.Util.G
import net.dorlarix.driver.Util.ToolbarTitle
import net.dorlarix.driver.Util.U
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

abstract class MainBase : AppTest() {
    lateinit var main: MainActivity

    fun openMain() {
        signIn()
        main = open(MainActivity::class.java)
        // Waiting for the loading dialog to close keeps later assertions from running while the
        // first load is still showing it.
        idleUntil { rows().adapter!!.itemCount > 0 && U.dialog?.isShowing == false }
    }

    fun title(a: Activity = main) = a.findViewById<TextView>(R.id.txtToolbarTitle).text.toString()
    fun rows() = main.findViewById<RecyclerView>(R.id.recyclerOrder)

    /** Pulls the list down, as the swipe does, and waits for the reload to answer. */
    fun swipe() {
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipRefresh)
        pullToRefresh(swipe)
        // Refreshing is cleared when the reload answers, so returning here means the list holds
        // the new rows.
        idleUntil { !swipe.isRefreshing }
    }
}

class MainTest : MainBase() {
    @Test
    fun mainOpensOnOrdersDialsCachesFleetAndRegistersDevice() {
        // A known device id makes the device registration sent to the server checkable.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789")
        openMain()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(5, pager.adapter!!.count)
        // The orders tab, page 2 of 5, is the opening page, and its title counts the four loads.
        assertEquals(2, pager.currentItem)
        assertEquals(5, main.findViewById<AHBottomNavigation>(R.id.bottomNavigation).itemsCount)
        assertEquals("بارها (۴)", title())

        main.findViewById<View>(R.id.btnSupport).performClick()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+15555550100", dial.dataString)

        // The fleet cache and the device registration finish after the screen opens, so both are
        // awaited.
        idleUntil { G.app.pref?.getString("fleetList", null) != null && server.devices().isNotEmpty() }
        assertEquals("کامیون ده چرخ", U.getFleet(1, 2))
        val device = server.devices().single()
        assertEquals(FirebaseInstanceId.getInstance().token, device["token"].asString)
        assertEquals("a1b2c3d4e5f60789", device["deviceId"].asString)
        // The mobile number is sent in international form without a plus sign.
        assertEquals("989121234567", device["mobile"].asString)
    }

    @Test
    fun tabsTitleAndPagerAgreeOnTapAndSwipe() {
        openMain()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        val bar = main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        val titles = listOf("کیف پول", ToolbarTitle.currentOrder, "بارها (۴)", "کارهای من", "پروفایل")
        // Each loop ends on page 2, where it began. A tap and a swipe must each move the pager,
        // the bar and the title together.
        for (i in listOf(0, 1, 3, 4, 2)) {
            bar.setCurrentItem(i) // a tap
            assertEquals(listOf(i, i, titles[i]), listOf(pager.currentItem, bar.currentItem, title()))
        }
        for (i in listOf(4, 3, 1, 0, 2)) {
            pager.currentItem = i // a swipe ends by selecting the page
            assertEquals(listOf(i, i, titles[i]), listOf(pager.currentItem, bar.currentItem, title()))
        }
    }

    @Test
    fun ordersListShowsLoadsAndTapOpensOrder() {
        openMain()
        assertEquals(4, rows().adapter!!.itemCount)
        val first = row(rows(), 0)
        assertEquals("تهران , تهران", first.text(R.id.txtOrigin))
        assertEquals("خراسان رضوی , مشهد", first.text(R.id.txtDestination))
        assertEquals("مصالح ساختمانی", first.text(R.id.txtBarType))
        assertEquals("۱۸.۰", first.text(R.id.txtBarWeight))
        assertEquals("۴۶,۸۰۰,۰۰۰ تومان", first.text(R.id.txtShare))
        // The enlisted card is hidden for loads the driver has not asked for.
        assertEquals(View.GONE, first.findViewById<View>(R.id.cardEnlisted).visibility)

        first.findViewById<View>(R.id.cardBar).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals("net.dorlarix.driver.Activity.Order.OrderActivity", open.component!!.className)
        // These extras are the ones OrderActivity reads: enlisted, contentType and orderJson with
        // the load's _id.
        assertEquals(false, open.getBooleanExtra("enlisted", true))
        assertEquals("مصالح ساختمانی", open.getStringExtra("contentType"))
        assertEquals("load-1001", U.toObject<com.google.gson.JsonObject>(open.getStringExtra("orderJson")!!)["_id"].asString)
    }

    @Test
    fun refreshReplacesRowsWithoutDuplicates() {
        openMain()
        swipe()
        assertEquals(4, rows().adapter!!.itemCount)
        // With load 1001 removed, a refresh shows 3 rows headed by the next load, so rows are
        // replaced, not added.
        server.cancel("1001")
        swipe()
        assertEquals(3, rows().adapter!!.itemCount)
        assertEquals("بارها (۳)", title())
        assertEquals("اصفهان , اصفهان", row(rows(), 0).text(R.id.txtOrigin))
    }

    @Test
    fun ordersErrorAnswerLeavesListEmptyUntilSwipe() {
        signIn()
        // Only the first orders request fails. The list stays empty until a swipe asks again.
        server.failNext("available-orders")
        main = open(MainActivity::class.java)
        settle()
        assertEquals(0, rows().adapter!!.itemCount)
        swipe()
        assertEquals(4, rows().adapter!!.itemCount)
    }

    @Test
    fun leavingMainStopsTimersAndDropsLateAnswers() {
        signIn()
        approve(1001)
        steps(1001, 1, 2, 3) // on the road, so location reports are timed too
        // Timer threads are found by name, and the snapshot taken before opening makes only this
        // screen's timers count.
        fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet()
        val before = timers()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // At least three timers start while the load is on the road.
        idleUntil { (timers() - before).size >= 3 }
        val ours = timers() - before
        screen.pause().stop().destroy()
        idleUntil { ours.none { it.isAlive } }
        // On the first pass the server answers; on the second it is stopped, so requests fail.
        // Each screen is destroyed at once, so the answers or failures arrive after it is gone.
        // The test passes if nothing throws.
        for (up in listOf(true, false)) { // answers, then failures, that come after the screen is gone
            if (!up) server.stop()
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
            settle(1000)
        }
    }

    @Test
    fun allLoadsTakenShowsEmptyView() {
        openMain()
        // Once all four loads are removed, the list is hidden, the empty view shows and the title
        // count drops to zero.
        for (id in 1001..1004) server.cancel("$id")
        swipe()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.lnrEmptyOrder).visibility)
        assertEquals(View.GONE, rows().visibility)
        assertEquals("بارها (۰)", title())
    }
}
