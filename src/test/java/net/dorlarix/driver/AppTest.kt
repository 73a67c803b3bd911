package net.dorlarix.driver

import android.os.Looper
import com.squareup.picasso.PicassoProvider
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
}
