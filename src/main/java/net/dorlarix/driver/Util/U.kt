package net.dorlarix.driver.Util

import android.app.Activity
import android.content.Intent

/**
 * Takes an Activity instance, not a class, and targets its runtime class.
 */
inline fun Intent(from: Activity, to: Activity): Intent {
    return Intent(from, to::class.java)
}
