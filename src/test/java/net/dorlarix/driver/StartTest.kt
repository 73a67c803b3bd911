/*
 * Checks that the launcher intent starts the splash screen under the G application. It then checks
 * that, with no saved session, the splash finishes and opens login once the clock is stepped.
 */
package net.dorlarix.driver

import net.dorlarix.driver.Activity.Auth.LoginActivity
import net.dorlarix.driver.Activity.SplashActivity
import net.dorlarix.driver.Util.G
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : AppTest() {
    @Test
    fun launcherWithoutSessionOpensLogin() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is G)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = open(SplashActivity::class.java, launch)
        // The clock is stepped one second at a time until the splash closes.
        idleUntil { advance(1); splash.isFinishing }
        assertEquals(LoginActivity::class.java.name, nextActivityName(splash))
    }
}
