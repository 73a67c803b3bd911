/*
 * Generic envelope carrying a code, Meta, errors and a T payload.
 */
package net.dorlarix.driver.Model

data class Response<T>(
    var code: Int,
    var meta: Meta,
    var data: T,
    var errors: List<Error>
)
