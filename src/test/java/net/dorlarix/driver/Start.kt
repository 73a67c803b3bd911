package net.dorlarix.driver

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start example (README): the host's part only. It starts the stand-in server, points the app
 * at it, launches the app from its launcher under Robolectric and prints the screen it reaches.
 * Run it with: mvn test -Dtest=Start
 */
class Start : AppTest() {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = open(Class.forName(launch.component!!.className) as Class<Activity>, launch)
        var next: Intent? = null
        idleUntil { advance(1); next = shadowOf(activity).nextStartedActivity; next != null }
        activity = open(Class.forName(next!!.component!!.className) as Class<Activity>, next)
        println("Screen: " + activity.javaClass.simpleName)
        shownTexts(activity.window.decorView).forEach { println("  " + it) }
    }

    /** The texts on screen: hidden views and all inside them are left out. */
    private fun shownTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
