/*
 * Gson fills actions from the JSON key documents as a list of ActionDetail entries.
 */
package net.dorlarix.driver.Model.Works

import com.google.gson.annotations.SerializedName

data class ActionsHistoryResponse(
    @SerializedName("documents")
    var actions:ArrayList<ActionDetail>
)
