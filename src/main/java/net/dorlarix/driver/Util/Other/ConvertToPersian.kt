package net.dorlarix.driver.Util.Other

/**
 * Gregorian to Persian (Solar Hijri) calendar. GregorianToPersian sets year, month (1-12) and day.
 */
class ConvertToPersian {

    var year = 0
    var month = 0
    var day = 0

    fun GregorianToPersian(gYear: Int, gMonth: Int, gDay: Int) {
        val daysBeforeMonth = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        // Leap days are counted up to the given date: February 29 of gYear only counts after February.
        val leapYear = if (gMonth > 2) gYear + 1 else gYear
        var days = 355666 + 365 * gYear + (leapYear + 3) / 4 - (leapYear + 99) / 100 +
                (leapYear + 399) / 400 + gDay + daysBeforeMonth[gMonth - 1]
        var pYear = -1595 + 33 * (days / 12053)
        days %= 12053
        pYear += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            pYear += (days - 1) / 365
            days = (days - 1) % 365
        }
        year = pYear
        // The first six months have 31 days, the next five 30, and Esfand 29 or 30.
        if (days < 186) {
            month = 1 + days / 31
            day = 1 + days % 31
        } else {
            month = 7 + (days - 186) / 30
            day = 1 + (days - 186) % 30
        }
    }
}
