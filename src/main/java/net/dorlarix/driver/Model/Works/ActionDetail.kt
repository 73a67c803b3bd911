/*
 * One history action made of a label, a finishedAt string and a wrapped integer status.
 */
package net.dorlarix.driver.Model.Works

data class ActionDetail(
    var label: String,
    var finishedAt: String,
    var status: ahStatus
)
