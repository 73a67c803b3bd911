/*
 * Declares the Retrofit HTTP endpoints the driver app calls on its backend: code-based login,
 * config, profile and stats, device registration, update checks, order listing, enlisting and
 * cancelling, current-order actions, location reporting and wallet. Each method only builds a Call
 * wrapping Response<T>, so nothing goes over the network until the caller executes or enqueues it.
 * Kotlin evaluates a default argument each time a caller omits it, so U.userToken() is read fresh
 * on every such call. The login and update-check endpoints send no Authorization header, so they
 * work before any token is stored.
 */
package net.dorlarix.driver.Api

import net.dorlarix.driver.Model.Config
import net.dorlarix.driver.Model.CurrentOrder.CurrentOrder
import net.dorlarix.driver.Model.Order.EnlistPost
import net.dorlarix.driver.Model.Order.OrderShow
import net.dorlarix.driver.Model.Order.Orders
import net.dorlarix.driver.Model.Post.DeviceStorePost
import net.dorlarix.driver.Model.Post.EnlistCancelOrderPost
import net.dorlarix.driver.Model.Post.LocationPost
import net.dorlarix.driver.Model.Post.LoginPost
import net.dorlarix.driver.Model.Post.ProfilePost
import net.dorlarix.driver.Model.Post.VerifyDriverPost
import net.dorlarix.driver.Model.Post.VerifyPost
import net.dorlarix.driver.Model.Post.VersionControlPost
import net.dorlarix.driver.Model.Profile.Stats
import net.dorlarix.driver.Model.Profile.VerifyDriverDetail
import net.dorlarix.driver.Model.Response
import net.dorlarix.driver.Model.User.Login
import net.dorlarix.driver.Model.VersionControl
import net.dorlarix.driver.Model.Wallet.WalletBalance
import net.dorlarix.driver.Model.Wallet.WalletItem
import net.dorlarix.driver.Model.Works.ActionsHistoryResponse
import net.dorlarix.driver.Model.Works.Works
import net.dorlarix.driver.Util.U

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface RetrofitInterface {

    //auth

    @POST("auth/mobile-login")
    fun sendCode(@Body loginPost: LoginPost,
                 @Query("role") role: String? = "interCityDriver",
                 @Header("Content-Type") contentType: String? = "application/json"): Call<Response<Any>>

    /**
     * Sends the code obtained after sendCode in a VerifyPost body. The reply is typed as Login,
     * the same model getProfile returns.
     */
    @POST("auth/login")
    fun loginWithCode(@Body verifyPost: VerifyPost,
                      @Header("Content-Type") contentType: String? = "application/json"): Call<Response<Login>>

    //profile

    @GET("config")
    fun getConfig (@Header("Authorization") userToken: String? = U.userToken(),
                   @Header("Content-Type") contentType: String? = "application/json"): Call<Response<Config>>

    /**
     * The role is fixed in the path here instead of going through a {role} placeholder, so the
     * role argument used elsewhere has no effect on this endpoint.
     */
    @POST("interCityDriver/verify-profile")
    fun verifyDriverDetail (@Body verifyDriverPost: VerifyDriverPost,
                            @Header("Authorization") userToken: String? = U.userToken(),
                            @Header("Accept") accept: String? = "application/json",
                            @Header("Content-Type") contentType: String? = "application/json"
    ): Call<Response<VerifyDriverDetail>>

    /**
     * With the default role this resolves to interCityDriver/profile. It shares that path with
     * updateProfile, and only the HTTP verb separates the two.
     */
    @GET("{role}/profile")
    fun getProfile (@Path("role") role: String? = "interCityDriver",
                    @Header("Authorization") userToken: String? = U.userToken(),
                    @Header("Content-Type") contentType: String? = "application/json"): Call<Response<Login>>


    /**
     * POSTs a ProfilePost to the same path getProfile reads. The result is Response<Any>, so any
     * payload the server returns is left untyped.
     */
    @POST("{role}/profile")
    fun updateProfile (@Body profilePost: ProfilePost,
                       @Path("role") role: String? = "interCityDriver",
                       @Header("Authorization") userToken: String? = U.userToken(),
                       @Header("Content-Type") contentType: String? = "application/json"): Call<Response<Any>>

    /**
     * Unlike getProfile, this call also sends an Accept header.
     */
    @GET("{role}/stats")
    fun getStats (@Path("role") role: String? = "interCityDriver",
                       @Header("Authorization") userToken: String? = U.userToken(),
                       @Header("Accept") accept: String? = "application/json",
                       @Header("Content-Type") contentType: String? = "application/json"
                  ): Call<Response<Stats>>


    //device
    @POST("user/devices")
    fun deviceStore (@Body deviceStorePost: DeviceStorePost,
                     @Header("Authorization") userToken: String? = U.userToken(),
                     @Header("Content-Type") contentType: String? = "application/json"): Call<Response<Any>>


    //version
    @POST("config/available-updates/{platform}")
    fun versionControl(@Body versionControlPost: VersionControlPost,
                       @Path("platform") platform: String? = "android",
                       @Header("Accept") accept: String? = "application/json",
                       @Header("Content-Type") contentType: String? = "application/json"): Call<Response<VersionControl>>


    //orders
    @GET("interCityDriver/available-orders")
    fun getOrders (@Header("Authorization") userToken: String? = U.userToken(),
                   @Header("Content-Type") contentType: String? = "application/json",
                   @Header("Accept") accept: String? = "application/json"): Call<Response<Orders>>

    /**
     * orderId has no default and comes before the defaulted parameters, so a caller can pass it
     * positionally. For example, cancelEnlistment("42") requests
     * interCityDriver/orders/cancel-enlistment/42.
     */
    @GET("{role}/orders/cancel-enlistment/{orderId}")
    fun cancelEnlistment (@Path("orderId") orderId: String,
                          @Path("role") role: String? = "interCityDriver",
                          @Header("Authorization") userToken: String? = U.userToken(),
                          @Header("Accept") accept: String? = "application/json",
                          @Header("Content-Type") contentType: String? = "application/json")
    : Call<Response<Any>>

    /**
     * Both an EnlistPost body and the path orderId are required. The role is fixed in the path, as
     * in getOrders.
     */
    @POST("interCityDriver/enlist/{orderId}")
    fun enlist(@Body enlistPost: EnlistPost,
               @Path("orderId") orderId: String,
               @Header("Authorization") userToken: String? = U.userToken(),
               @Header("Content-Type") contentType: String? = "application/json",
               @Header("Accept") accept: String? = "application/json")
            : Call<Response<Any>>

    /**
     * The id fills {id}, and role fills {role}. getOrder("7") fetches interCityDriver/orders/7 as
     * an OrderShow.
     */
    @GET("{role}/orders/{id}")
    fun getOrder (@Path("id") id: String,
                  @Path("role") role: String? = "interCityDriver",
                  @Header("Authorization") userToken: String? = U.userToken(),
                  @Header("Content-Type") contentType: String? = "application/json"
    ): Call<Response<OrderShow>>

    /**
     * Returns the action history of one order. Its entries carry the ids that action() posts back.
     */
    @GET("interCityDriver/orders/{orderId}/actions-history")
    fun getActionsHistory (
        @Path("orderId") orderId: String,
        @Header("Authorization") userToken: String? = U.userToken(),
        @Header("Accept") accept: String? = "application/json",
        @Header("Content-Type") contentType: String? = "application/json"
    ): Call<Response<ActionsHistoryResponse>>

    /**
     * Takes no order id, so the server picks the order from the token's owner.
     */
    @GET("interCityDriver/current-order")
    fun getCurrentOrder (@Header("Authorization") userToken: String? = U.userToken(),
                         @Header("Content-Type") contentType: String? = "application/json",
                         @Header("Accept") accept: String? = "application/json"): Call<Response<CurrentOrder>>

    /**
     * Reads the revenue endpoint into the Works model.
     */
    @GET("interCityDriver/revenue")
    fun getWorks (@Header("Authorization") userToken: String? = U.userToken(),
                  @Header("Content-Type") contentType: String? = "application/json",
                  @Header("Accept") accept: String? = "application/json"): Call<Response<Works>>


    /**
     * Marks one action as accomplished using only the path id. No request body is sent.
     */
    @POST("interCityDriver/actions/{actionId}/action-accomplished")
    fun action (@Path("actionId") actionId: String,
                @Header("Authorization") userToken: String? = U.userToken(),
                @Header("Content-Type") contentType: String? = "application/json",
                @Header("Accept") accept: String? = "application/json")
    : Call<Response<Any>>

    /**
     * Needs both a LocationPost body and the order id. Each call posts one LocationPost, so the
     * caller sets how often positions are sent.
     */
    @POST("{role}/orders/{orderId}/location")
    fun sendLocation (@Body locationPost: LocationPost,
                      @Path("orderId") orderId: String,
                      @Path("role") role: String? = "interCityDriver",
                      @Header("Authorization") userToken: String? = U.userToken(),
                      @Header("Accept") accept: String? = "application/json",
                      @Header("Content-Type") contentType: String? = "application/json"): Call<Response<Any>>

    /**
     * The trailing comma after the last parameter is valid Kotlin and has no effect on the
     * request.
     */
    @GET("{role}/wallet/balance")
    fun getWalletBalance(
        @Path("role") role: String? = "interCityDriver",
        @Header("Authorization") userToken: String? = U.userToken(),
        @Header("Content-Type") contentType: String? = "application/json",
    ): Call<Response<WalletBalance>>

    /**
     * The Response payload is a List<WalletItem> directly, with no wrapper object.
     */
    @GET("{role}/wallet/history")
    fun getWalletHistory(
        @Path("role") role: String? = "interCityDriver",
        @Header("Authorization") userToken: String? = U.userToken(),
        @Header("Content-Type") contentType: String? = "application/json",
    ): Call<Response<List<WalletItem>>>

    /**
     * Sends an EnlistCancelOrderPost to the order's cancel-request path. This is a separate
     * endpoint from cancelEnlistment, which takes no body and uses GET.
     */
    @POST("{role}/orders/{orderId}/cancel-request")
    fun enlistCancelOrder(@Body enlistCancelOrderPost: EnlistCancelOrderPost,
                            @Path("orderId") orderId: String,
                            @Path("role") role: String? = "interCityDriver",
                            @Header("Authorization") userToken: String? = U.userToken(),
                            @Header("Accept") accept: String? = "application/json",
                            @Header("Content-Type") contentType: String? = "application/json"
    )
            : Call<Response<Any>>

}
