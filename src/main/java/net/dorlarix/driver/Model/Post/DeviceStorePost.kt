/*
 * Pairs a device id and token, with os and system preset to "android" and "fcm" unless overridden.
 */
package net.dorlarix.driver.Model.Post

data class DeviceStorePost(val deviceId:String, val token:String, val os:String = "android", val system:String = "fcm")
