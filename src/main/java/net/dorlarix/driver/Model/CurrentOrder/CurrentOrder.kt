/*
 * Groups an order, its action and its bill-of-lading provider into one mutable, non-null value.
 */
package net.dorlarix.driver.Model.CurrentOrder

data class CurrentOrder(
    var order: cOrder,
    var action: cAction,
    var billOfLadingProvider: cBillOfLadingProvider
) {

}
