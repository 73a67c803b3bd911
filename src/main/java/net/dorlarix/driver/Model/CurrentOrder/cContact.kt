/*
 * Stores a contact's gender code, name and a mutable list of numbers; copy() is shallow, so a copy
 * shares the same list.
 */
package net.dorlarix.driver.Model.CurrentOrder

import java.util.ArrayList

data class cContact(
    var gender: Int,
    var contactNumbers: ArrayList<String>,
    var name: String
) {
}
