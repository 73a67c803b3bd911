/*
 * Persian toolbar titles; the var entries can be reassigned at runtime, while the const ones
 * cannot.
 */
package net.dorlarix.driver.Util

object ToolbarTitle{
    var currentOrder = "سفارش جاری"
    var orders = "بارها"
    const val Profile = "پروفایل"
    const val EditProfile = "ویرایش پروفایل"
    var work = "کارهای من"
    const val Wallet = "کیف پول"
    const val CarDetail = "مشخصات ناوگان"
    const val WorkDetail = "مشخصات بار"
    const val BankDetail = "مشخصات بانکی"
    const val DriverDetail = "مشخصات راننده"
}
