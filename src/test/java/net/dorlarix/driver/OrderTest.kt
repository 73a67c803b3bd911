/*
 * Drives the order screen from the main orders list. openOrder taps a row's card and opens the
 * activity that tap started. tap presses the enlist button and waits. badge reads the enlisted
 * marker on the first row. The tests then check what the server recorded for each enlistment, with
 * and without a known location.
 */
package net.dorlarix.driver

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import net.dorlarix.driver.Activity.Order.OrderActivity
import net.dorlarix.driver.Util.U
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OrderTest : MainBase() {
    /** Opens load i of the orders list by tapping its row. */
    fun openOrder(i: Int): OrderActivity {
        row(rows(), i).findViewById<View>(R.id.cardBar).performClick()
        // nextStartedActivity consumes the started intent, so every call needs a fresh row click
        // before it.
        return open(OrderActivity::class.java, shadowOf(main).nextStartedActivity)
    }

    fun button(o: OrderActivity) = o.findViewById<TextView>(R.id.btnEnlist)

    /** Taps the button and waits for the answer. */
    fun tap(o: OrderActivity, expected: String) {
        button(o).performClick()
        // Both must hold: the swapped label and U.dialog not showing. A null U.dialog never ends
        // the wait, since null == false is false in Kotlin.
        idleUntil { button(o).text.toString() == expected && U.dialog?.isShowing == false }
    }

    fun badge() = row(rows(), 0).findViewById<View>(R.id.cardEnlisted).visibility

    @Test
    fun enlistFromListThenCancel() {
        openMain()
        val order = openOrder(0)
        assertEquals("سفارش ۱۰۰۱", order.window.decorView.text(R.id.txtToolbarTitle))
        assertEquals("۴۶,۸۰۰,۰۰۰ تومان", order.window.decorView.text(R.id.txtShare))
        assertEquals("درخواست حمل بار", button(order).text.toString())
        order.findViewById<EditText>(R.id.edtComment).setText("فردا صبح می‌رسم")

        tap(order, "لغو درخواست حمل")
        assertEquals("درخواست شما ثبت شد", snackText(order))
        val enlistment = server.enlistments("1001").single()
        assertEquals("فردا صبح می‌رسم", enlistment["comment"].asString)
        // No location permission is granted in this test, and both coordinates arrive as JSON
        // null.
        assertTrue(enlistment["latitude"].isJsonNull && enlistment["longitude"].isJsonNull)
        idleUntil { badge() == View.VISIBLE } // the list reloads

        tap(order, "درخواست حمل بار")
        assertEquals("درخواست شما لغو شد", snackText(order))
        // Cancelling removes the enlistment from the server rather than marking it.
        assertTrue(server.enlistments("1001").isEmpty())
        idleUntil { badge() == View.GONE }
    }

    @Test
    fun enlistSendsLastKnownLocationWhenPermitted() {
        openMain()
        shadowOf(main.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 35.7; longitude = 51.4 }
        shadowOf(main.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location)
        tap(openOrder(1), "لغو درخواست حمل")
        val enlistment = server.enlistments("1002").single()
        assertEquals(listOf(35.7, 51.4), listOf(enlistment["latitude"].asDouble, enlistment["longitude"].asDouble))
    }
}
