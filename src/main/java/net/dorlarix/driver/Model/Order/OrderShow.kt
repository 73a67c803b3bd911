/*
 * Wraps one osOrder that may be null and defaults to null.
 */
package net.dorlarix.driver.Model.Order

data class OrderShow(
    var order: osOrder? = null
)
