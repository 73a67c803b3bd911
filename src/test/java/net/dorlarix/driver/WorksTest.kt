/*
 * Builds works on the test server through signIn, approve, steps and cancel. It then checks the
 * works tab, the work detail screen, the wallet tab and the adapters behind them. The tab and open
 * helpers share the main and request fields: open needs main to be set by an earlier tab call, and
 * keeps the intent it started so a result can later be delivered back with receiveResult. The
 * adapter tests bind rows directly on a bare host activity.
 */
package net.dorlarix.driver

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.card.MaterialCardView
import net.dorlarix.driver.Activity.MainActivity
import net.dorlarix.driver.Activity.Work.WorkActivity
import net.dorlarix.driver.Adapter.ActionsHistoryAdapter
import net.dorlarix.driver.Adapter.WalletAdapter
import net.dorlarix.driver.Adapter.WorkAdapter
import net.dorlarix.driver.Model.Wallet.WalletItem
import net.dorlarix.driver.Model.Works.ActionDetail
import net.dorlarix.driver.Model.Works.ahStatus
import net.dorlarix.driver.Model.Works.wWork
import net.dorlarix.driver.Util.U
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WorksTest : AppTest() {
    /**
     * Reads main, so it works only after a tab call has set it.
     */
    private fun color(id: Int) = main.resources.getColor(id)
    private lateinit var main: MainActivity

    /** Works of each kind, newest first: 1003 unfinished (on the road), 1002 canceled, 1001 finished. */
    private fun works() {
        signIn()
        approve(1001)
        // Steps 1 to 6 give 1001 the six history rows the detail screen lists.
        steps(1001, 1, 2, 3, 4, 5, 6)
        approve(1002)
        server.cancel("1002")
        approve(1003)
        // 1003 stops after step 3, so the location step, 4, is still due.
        steps(1003, 1, 2, 3)
    }

    private fun tab(i: Int): View {
        main = open(MainActivity::class.java)
        return main.getFragment(i).requireView()
    }

    private lateinit var request: Intent
    private fun open(list: RecyclerView, i: Int): WorkActivity {
        row(list, i).performClick()
        request = shadowOf(main).nextStartedActivity
        return open(WorkActivity::class.java, request)
    }

    private fun confirm(work: Activity, label: String) {
        val button = work.findViewById<TextView>(R.id.btnWorkStatus)
        // The label is checked before the tap, so each call asserts which step the button offers.
        assertEquals(label, button.text.toString())
        button.performClick()
        confirm()
    }

    @Test
    fun worksTab() {
        signIn()
        val empty = tab(3)
        idleUntil { empty.findViewById<View>(R.id.lnrEmptyWork).visibility == View.VISIBLE }
        works()
        server.failNext("revenue") // an error answer has no works either
        val failed = tab(3)
        idleUntil { failed.findViewById<View>(R.id.lnrEmptyWork).visibility == View.VISIBLE }
        val v = tab(3)
        val list = v.findViewById<RecyclerView>(R.id.recyclerWork)
        idleUntil { list.adapter!!.itemCount == 3 }
        // Both revenue totals equal the driver share of 1001, the only finished work.
        assertEquals("۴۶,۸۰۰,۰۰۰ تومان", v.text(R.id.txtCurrentMonthRevenue))
        assertEquals("۴۶,۸۰۰,۰۰۰ تومان", v.text(R.id.txtTotalRevenue))
        listOf("ناتمام" to R.color.colorBlue, "لغو شده" to R.color.colorLightGray, "حمل شده" to R.color.colorGreen)
            .forEachIndexed { i, (label, c) ->
                assertEquals(label, row(list, i).text(R.id.txtWorkStatus))
                assertEquals(color(c), row(list, i).findViewById<MaterialCardView>(R.id.cardWorkStatus).cardBackgroundColor.defaultColor)
            }
        row(list, 2).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(listOf(WorkActivity::class.java.name, 1, "مصالح ساختمانی"),
            listOf(intent.component!!.className, intent.getIntExtra("status", -1), intent.getStringExtra("contentType")))
        assertTrue(intent.getStringExtra("orderJson")!!.contains("\"orderId\":1001"))
        // The work is handed over as JSON strings for the order and the current action.
        assertTrue(intent.getStringExtra("action")!!.contains("حمل شده"))
    }

    @Test
    fun workScreen() {
        works()
        val list = tab(3).findViewById<RecyclerView>(R.id.recyclerWork)
        val works = (list.adapter as WorkAdapter).workList
        idleUntil { works.size == 3 }
        val finished = open(list, 2)
        val history = finished.findViewById<RecyclerView>(R.id.recyclerActionsHistory)
        // Six history rows, one per step run for 1001; row 5 is the last step.
        idleUntil { history.adapter!!.itemCount == 6 }
        assertEquals(View.VISIBLE, finished.findViewById<View>(R.id.lnrActionsHistory).visibility)
        assertEquals("تحویل بار به گیرنده", row(history, 5).text(R.id.txtLabel))
        val s = finished.window.decorView
        // The driver share of 46,800,000 is the user price of 52,000,000 less a tenth of it,
        // 5,200,000, the debit seen in the wallet tab.
        assertEquals(listOf("سفارش ۱۰۰۱", "۴۶,۸۰۰,۰۰۰ تومان", "آنلاین", "۵۲,۰۰۰,۰۰۰ تومان", "مصالح ساختمانی", "۱۸ تن", "پالت",
            "۲۴۰,۰۰۰,۰۰۰ تومان", "۹۸۰۰۰۰۱", "کاشی و سرامیک", "حمل شده"),
            listOf(R.id.txtToolbarTitle, R.id.txtDriverShare, R.id.txtPaymentMethodW, R.id.txtUserPrice, R.id.txtBarType, R.id.txtBarWeight,
                R.id.txtPackagingType, R.id.txtBarValue, R.id.txtBillOfLadingId, R.id.txtDescription, R.id.btnWorkStatus).map { s.text(it) })
        assertEquals(color(R.color.colorGreen), (s.findViewById<View>(R.id.btnWorkStatus).background as ColorDrawable).color)
        assertTrue(s.text(R.id.txtOrigin).startsWith("تهران، تهران، میدان آزادی"))
        s.findViewById<View>(R.id.btnRoutingOriginToDestination).performClick()
        // Routing builds a maps directions address from the order's origin and destination
        // coordinates.
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=35.6997,51.338&destination=36.357,59.476",
            shadowOf(finished).nextStartedActivity.dataString)

        var work = open(list, 0) // 1003 waits for the location report
        confirm(work, "رسیدن به مقصد")
        // Arrival is refused while the location report step is undone, and the screen stays open.
        assertEquals("ابتدا مرحله «ثبت موقعیت در مسیر» باید انجام شود", snackText(work))
        assertFalse(work.isFinishing)
        steps(1003, 4)
        // A canceled result still makes the list reload, which now shows step 4 done, so the next
        // action is active.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null)
        idleUntil { works[0].action.active }
        work = open(list, 0)
        confirm(work, "رسیدن به مقصد")
        idleUntil { work.isFinishing }
        assertEquals("عملیات با موفقیت انجام شد", snackText(work))
        // On success the screen finishes with RESULT_OK, which the main screen is given below.
        assertEquals(Activity.RESULT_OK, shadowOf(work).resultCode)
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null)
        idleUntil { works[0].action.label == "تحویل بار به گیرنده" }
        // The finished step moves 1003 to its delivery action without adding or dropping works.
        assertEquals(3, works.size)
    }

    @Test
    fun walletTab() {
        works()
        val v = tab(0)
        val list = v.findViewById<RecyclerView>(R.id.recyclerWallet)
        // Waits for both the rows and the balance, which may arrive separately.
        idleUntil { list.adapter!!.itemCount == 2 && v.text(R.id.txtWalletBalance) != "" }
        assertEquals("۴۶,۸۰۰,۰۰۰ تومان", v.text(R.id.txtWalletBalance))
        // The 5,200,000 debit shows red with a trailing minus and the 52,000,000 credit green with
        // a trailing plus; the balance is their difference.
        assertEquals(listOf("۵,۲۰۰,۰۰۰- تومان" to color(R.color.colorRedText), "۵۲,۰۰۰,۰۰۰+ تومان" to color(R.color.colorGreenText)),
            (0..1).map { row(list, it).findViewById<TextView>(R.id.txtOrderPrice).let { t -> t.text.toString() to t.currentTextColor } })
        val date = row(list, 0).text(R.id.txtDate)
        // The date is written in Persian digits: weekday, day, month name, a 14xx year, then hour
        // and minute.
        assertTrue(date, date.matches(Regex(".+ [۰-۹]+ \\S+ ۱۴[۰-۹]{2} - [۰-۹]+:[۰-۹]{2}")))

        server.failNext("wallet/history") // a refresh whose answer has no rows empties the list
        val swipe = v.findViewById<SwipeRefreshLayout>(R.id.swipRefresh)
        pullToRefresh(swipe)
        idleUntil { !swipe.isRefreshing }
        settle()
        // A failed refresh leaves no rows at all, not the earlier ones.
        assertEquals(0, list.childCount)
    }

    @Test
    fun recycledHistoryRowDropsEarlierDate() {
        val a = host()
        val done = ActionDetail("رسیدن به مبدا", "2026-03-25T12:00:00.000Z", ahStatus(3))
        val adapter = ActionsHistoryAdapter(a, arrayListOf(done, U.toObject("{\"label\":\"تحویل بار\",\"status\":{\"id\":0}}")))
        val holder = adapter.onCreateViewHolder(FrameLayout(a), 0)
        adapter.onBindViewHolder(holder, 0)
        // The done action's time is shown as a Persian calendar date.
        assertTrue(holder.txtFinishedAt!!.text.startsWith("چهارشنبه ۵ فروردين ۱۴۰۵"))
        adapter.onBindViewHolder(holder, 1)
        // The second action has no time, so the reused holder must clear the date left over from
        // row 0.
        assertEquals("", holder.txtFinishedAt!!.text.toString())
    }

    @Test
    fun canceledTakesPrecedenceOverFinished() {
        signIn()
        approve(1001)
        server.cancel("1001")
        // is_finished is forced to true on a canceled work to check which state wins.
        val work = U.api().getWorks().execute().body()!!.data.works[0].copy(is_finished = true)
        var status = -1
        val adapter = WorkAdapter(host(), arrayListOf(work), object : WorkAdapter.Listener {
            override fun onClick(work: wWork, status_: Int) { status = status_ }
        })
        val holder = adapter.onCreateViewHolder(FrameLayout(host()), 0).apply { adapter.onBindViewHolder(this, 0) }
        assertEquals("لغو شده", holder.txtWorkStatus!!.text)
        holder.cardBar!!.performClick()
        // The click reports 0, the canceled status, even though is_finished is true.
        assertEquals(0, status)
    }

    private fun host(): Activity = Robolectric.buildActivity(Activity::class.java).get()

    @Test
    fun debitAndCreditTypes() {
        val a = host()
        // Item i passes i as both its first and fifth argument. The expected signs show values 1,
        // 2 and 4 as debits and 3 and 5 as credits.
        val items = (1..5).map { WalletItem(it, 1, 1001, 1250000.0, it, "2026-03-25T12:00:00.000Z") }
        val adapter = WalletAdapter(a, ArrayList(items))
        val shown = items.indices.map { i -> adapter.onCreateViewHolder(FrameLayout(a), 0).also { adapter.onBindViewHolder(it, i) } }
        val (red, green) = listOf(R.color.colorRedText, R.color.colorGreenText).map { a.resources.getColor(it) }
        assertEquals(listOf("-" to red, "-" to red, "+" to green, "-" to red, "+" to green),
            shown.map { it.txtOrderPrice!!.text.toString().removePrefix("۱۲۵,۰۰۰").take(1) to it.txtOrderPrice!!.currentTextColor })
        assertTrue(shown[0].txtDate!!.text.startsWith("چهارشنبه ۵ فروردين ۱۴۰۵ - "))
    }

    @Test
    fun rialsToTomansInPersianDigits() {
        // Each input kind is divided by 10 and cut to a whole number: 12345678.9 gives 1,234,567,
        // not a rounded 1,234,568.
        assertEquals("۱,۲۳۴,۵۶۷", U.amountToTomanString(12345678 as Int?))
        assertEquals("۱,۲۳۴,۵۶۷", U.amountToTomanString(12345678L))
        assertEquals("۱,۲۳۴,۵۶۷", U.amountToTomanString(12345678.9))
        assertEquals("۱,۲۳۴,۵۶۷", U.amountToTomanString("12345678"))
        // 9 rials is less than one toman and comes out as ۰.
        assertEquals("۰", U.amountToTomanString(9 as Int?))
    }
}
