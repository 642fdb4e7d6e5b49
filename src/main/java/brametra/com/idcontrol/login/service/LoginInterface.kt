/*
 * Declares the Retrofit HTTP endpoints for login, user update, password reset and change, and
 * listing a user's events. Every call returns an RxJava Observable, and the request bodies all use
 * LoginModel.
 */
package brametra.com.idcontrol.login.service

import io.reactivex.Observable
import brametra.com.idcontrol.common.LoginModel
import brametra.com.idcontrol.common.ResponseModel
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface LoginInterface {
    /**
     * The login response is an untyped map rather than a model class.
     */
    @POST("login")
    fun login(@Body credentials: LoginModel): Observable<Map<String, Any?>>

    /**
     * The id argument is placed into the {id} segment of the path.
     */
    @PUT("user/{id}")
    fun update(@Path("id") id: String, @Body credentials: LoginModel): Observable<ResponseModel>

    @POST("login/request/reset-password")
    fun requestResetPassword(@Body credentials: LoginModel): Observable<ResponseModel>

    @POST("login/reset-password")
    fun resetPassword(@Body credentials: LoginModel): Observable<ResponseModel>

    @POST("login/change-password")
    fun changePassword(@Body credentials: LoginModel): Observable<ResponseModel>

    /**
     * Each event comes back as an untyped map.
     */
    @GET("user/{id}/events")
    fun events(@Path("id") id: String): Observable<List<Map<String, Any?>>>
}
