/*
 * Carries a comment, which may be null, and required coordinates.
 */
package net.dorlarix.driver.Model.Order

data class EnlistPost(
    var comment: String?,
    var coordinates: eCoordinates
)
