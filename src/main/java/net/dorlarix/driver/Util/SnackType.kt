/*
 * Codes passed to U.snack; each picks a snackbar background color.
 */
package net.dorlarix.driver.Util

object SnackType{
    const val SnackTypeError = 1
    const val SnackTypeInfo=2
    const val SnackTypeWarning=3
    const val SnackTypeSuccess=4
}
