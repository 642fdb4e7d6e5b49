/*
 * Declares the Retrofit HTTP endpoints for events. Each call returns an RxJava Observable, so no
 * request is sent until something subscribes. Paths are relative to the base URL that the Retrofit
 * instance is built with.
 */
package brametra.com.idcontrol.event.event

import io.reactivex.Observable
import brametra.com.idcontrol.common.RequestEvent
import brametra.com.idcontrol.common.ResponseModel
import brametra.com.idcontrol.common.ResponseSave
import brametra.com.idcontrol.common.ResponseUserSector
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface EventInterface {
    @POST("event")
    fun store(@Body data: RequestEvent): Observable<ResponseSave>

    @DELETE("event/{id}")
    fun delete(@Path("id") id: String): Observable<ResponseModel>

    @GET("event/{id}/users-and-sectors")
    fun usersAndSectors(@Path("id") id: String):  Observable<ResponseUserSector>

    @GET("event/{id}/{user_role_id}/codes")
    fun codes(@Path("id") id: String, @Path("user_role_id") user_role_id: String):  Observable<List<Map<String, Any>>>

    /**
     * The action string becomes the last path segment, so this one PUT method serves whatever
     * action value the caller passes.
     */
    @PUT("event/{id}/{action}")
    fun toggleActivate(@Path("id") id: String, @Path("action") action: String):  Observable<ResponseModel>
}
