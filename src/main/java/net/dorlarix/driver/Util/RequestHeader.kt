/*
 * JSON media type values for the Content-Type and Accept request headers.
 */
package net.dorlarix.driver.Util

object RequestHeader{
    const val ContentType="application/json"
    const val Accept="application/json"
}
