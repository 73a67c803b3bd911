/*
 * Holds a list of WalletItem entries as one value-compared wallet.
 */
package net.dorlarix.driver.Model.Wallet

data class Wallet(
    var walletList:List<WalletItem>
)
