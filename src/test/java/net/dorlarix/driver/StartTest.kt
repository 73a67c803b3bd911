package net.dorlarix.driver

import net.dorlarix.driver.Activity.Auth.LoginActivity
import net.dorlarix.driver.Activity.SplashActivity
import net.dorlarix.driver.Util.G
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun launcherWithoutSessionOpensLogin() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is G)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        idleUntil { advance(1); splash.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
