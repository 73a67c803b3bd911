package net.dorlarix.driver

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.PicassoProvider
import net.dorlarix.driver.Model.Order.EnlistPost
import net.dorlarix.driver.Model.Order.eCoordinates
import net.dorlarix.driver.Model.Post.LocationPost
import net.dorlarix.driver.Model.Post.LoginPost
import net.dorlarix.driver.Model.Post.ProfilePost
import net.dorlarix.driver.Model.Post.VerifyPost
import net.dorlarix.driver.Util.G
import net.dorlarix.driver.Util.U
import net.dorlarix.driver.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Each test gets its own stand-in server on a free port, and the app is pointed at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer(0)
        server.start()
        RetrofitClient.BASE_URL = "http://127.0.0.1:${server.port()}/v2/"
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Runs the main looper until the condition holds; server answers arrive on it. */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(10)
        }
    }

    /** Lets the requests in flight answer, then runs what they posted. */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Signs a driver in through the server as the verification screen does, and stores the session. */
    fun signIn(mobile: String = "09121234567", name: String? = "راننده آزمایشی"): String {
        val international = U.toInternationalPhoneNumber(mobile)
        U.api().sendCode(LoginPost(international)).execute()
        val login = U.api().loginWithCode(VerifyPost(international, server.lastCode(international))).execute().body()!!.data
        G.app.prefEdit?.putString("token", "Bearer ${login.token}")?.commit()
        if (name != null) U.api().updateProfile(ProfilePost(fullname = name)).execute()
        U.updateUserPref(U.api().getProfile().execute().body()!!.data.user)
        G.app.prefEdit?.commit()
        return login.user._id
    }

    /** The signed-in driver asks for load [id]. */
    fun enlist(id: Int) = U.api().enlist(EnlistPost(null, eCoordinates(35.7, 51.4)), "load-$id").execute()

    /** The driver asks for load [id] and the dispatcher approves it. */
    fun approve(id: Int) {
        enlist(id)
        server.approve("load-$id", null)
    }

    /** The driver does [steps] of load [id] through the API (4 is a location report on the road). */
    fun steps(id: Int, vararg steps: Int) {
        for (s in steps)
            if (s == 4) U.api().sendLocation(LocationPost(36.0, 55.0), "load-$id").execute()
            else U.api().action("load-$id-s$s").execute()
    }

    fun <T : Activity> open(c: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(c, intent).setup().get()

    /** The class name of the next activity [a] started, or null. */
    fun nextActivityName(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    /** Confirms the latest dialog. */
    fun confirm() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick()

    fun texts(v: View): List<TextView> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull(v as? TextView)

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The texts of the snacks showing now, oldest first: each snack adds its own copy of the layout. */
    fun snacks(a: Activity) =
        texts(a.window.decorView).filter { it.id == R.id.customSnackbarTextview && it.visibility == View.VISIBLE }.map { it.text.toString() }

    /** The text of the newest snack showing now, or null. */
    fun snackText(a: Activity) = snacks(a).lastOrNull()

    fun Activity.waitSnack(s: String) = idleUntil { snackText(this) == s }

    /** Row i of the list, laid out by the list itself. */
    fun row(list: RecyclerView, i: Int): View {
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Pulls the layout down, as the swipe does. */
    fun pullToRefresh(swipe: SwipeRefreshLayout) {
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}
