/*
 * Pairs a whole-number Long balance with its currency string as one value.
 */
package net.dorlarix.driver.Model.Wallet

data class WalletBalance(
    var balance:Long,
    var currency:String
)
