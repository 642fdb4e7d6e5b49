/*
 * Declares the Retrofit endpoints that UserService calls, each returning an RxJava Observable.
 * Event users arrive as untyped maps for UserParser to read, while delete and check both answer
 * with a ResponseModel.
 */
package brametra.com.idcontrol.event.user.service.retrofit

import io.reactivex.Observable
import brametra.com.idcontrol.common.RequestCheckEmail
import brametra.com.idcontrol.common.ResponseModel
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface UserInterface {
    @GET("event/{eventId}/users")
    fun usersByEventId(@Path("eventId") id:Int) : Observable<List<Map<String, Any>>>

    @DELETE("user/{id}")
    fun delete(@Path("id") id: Int):Observable<ResponseModel>

    @POST("user/check")
    fun checkUser(@Body post:RequestCheckEmail):Observable<ResponseModel>
}
