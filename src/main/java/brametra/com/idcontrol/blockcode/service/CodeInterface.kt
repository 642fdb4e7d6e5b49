/*
 * Declares the Retrofit endpoints for individual codes. They cover paged listing and storing under
 * an id, switching activation through an action path segment, validating a code for an event
 * sector and user role, and deleting. Listing and storing return pages of untyped maps.
 */
package brametra.com.idcontrol.blockcode.service

import io.reactivex.Observable
import brametra.com.idcontrol.common.PageResult
import brametra.com.idcontrol.common.ResponseModel
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface CodeInterface {
    /**
     * When the caller omits itemsPerPage, Kotlin fills in "100" before Retrofit builds the query.
     */
    @GET("code/{id}")
    fun index(
        @Path("id") id: String,
        @Query("page") page: String,
        @Query("itemsPerPage") itemsPerPage: String = "100"
    ): Observable<PageResult<MutableMap<String, Any>>>

    @POST("code/{id}")
    fun store(
        @Path("id") id: String,
        @Query("page") page: String,
        @Query("itemsPerPage") itemsPerPage: String = "100"
    ): Observable<PageResult<MutableMap<String, Any>>>

    @PUT("code/{id}/{action}")
    fun toggleActivation(
        @Path("id") id: String,
        @Path("action") action: String
    ): Observable<ResponseModel>

    /**
     * All four path values and no_cache_date are sent as strings, and the reply is an untyped map.
     */
    @PUT("code/event/{id}/sector/{sectorId}/validate/{code}/by/{user_role_id}")
    fun validate(
        @Path("id") id: String,
        @Path("sectorId") sectorId: String,
        @Path("code") code:String,
        @Path("user_role_id") user_role_id:String,
        @Query("no_cache_date") noCache:String
    ): Observable<Map<String, Any>>



    @DELETE("code/{id}")
    fun delete(
        @Path("id") id: String
    ): Observable<ResponseModel>
}
