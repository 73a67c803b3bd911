/*
 * Wraps a single integer id, used as the status of ActionDetail.
 */
package net.dorlarix.driver.Model.Works

data class ahStatus(
    var id:Int
)
