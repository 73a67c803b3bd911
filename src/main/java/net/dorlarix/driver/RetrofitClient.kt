/*
 * Builds the Retrofit implementation of RetrofitInterface, where Gson converts bodies and every
 * relative path is resolved against BASE_URL.
 */
package net.dorlarix.driver

import net.dorlarix.driver.Api.RetrofitInterface

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitClient {
    companion object Factory {

        var API_VERSION: String = "v2/"
        var PORT: String = "3000"
        /**
         * The version is joined into the base URL once, when the companion is initialised, so a
         * later change to API_VERSION does not change BASE_URL.
         */
        var BASE_URL: String = "https://api.freight-service.example/$API_VERSION"


        fun create():RetrofitInterface{
            return Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(BASE_URL)
                .build().create(RetrofitInterface::class.java)
        }
    }
}
