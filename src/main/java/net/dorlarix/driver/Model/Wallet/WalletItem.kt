/*
 * One wallet entry with a fractional Double amount, an integer type code and a createdAt string.
 */
package net.dorlarix.driver.Model.Wallet

data class WalletItem(
    var id:Int,
    var wallet_id:Int,
    var order_id:Int,
    var amount:Double,
    var type:Int,
    var createdAt:String
)
