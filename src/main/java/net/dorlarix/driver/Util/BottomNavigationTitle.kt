/*
 * Persian labels for the bottom navigation items, kept as compile-time constants.
 */
package net.dorlarix.driver.Util

object BottomNavigationTitle{
    const val Wallet = "کیف پول"
    const val Orders = "بارها"
    const val CurrentOrder = "سفارش جاری"
    const val Work = "کارهای من"
    const val Profile = "پروفایل"
}
