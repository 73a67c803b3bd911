/*
 * Holds a contact's name, Int gender code and a mutable java.util.ArrayList of number strings.
 */
package net.dorlarix.driver.Model.Order

import java.util.ArrayList

data class osContact (var gender : Int , var contactNumbers: ArrayList<String> , var name : String)
