/*
 * Retrofit endpoints for a block code's contacts: paged listing, deletion, an activation toggle
 * and an email resend, each returning an RxJava Observable.
 */
package brametra.com.idcontrol.blockcode.service

import io.reactivex.Observable
import brametra.com.idcontrol.common.PageResult
import brametra.com.idcontrol.common.ResponseModel
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface BlockcodeContactInterface {
    /**
     * Paging values are sent as strings, and itemsPerPage defaults to 100.
     */
    @GET("block-code/{blockcode_id}/contacts")
    fun index(
        @Path("blockcode_id") blockcode_id: String,
        @Query("page") page: String,
        @Query("itemsPerPage") itemsPerPage: String = "100"
    ): Observable<PageResult<Map<String, Any>>>

    @DELETE("block-code/contact/{id}")
    fun delete(@Path("id") id: String): Observable<ResponseModel>

    /**
     * action is a path segment, and BlockcodeContactService passes "active" or "deactive".
     */
    @PUT("block-code/contact/{id}/{action}")
    fun toggleActivation(@Path("id") id: String, @Path("action") action: String): Observable<ResponseModel>

    @GET("block-code/contact/{id}/resend-email")
    fun resendEmail(@Path("id") id: String): Observable<ResponseModel>
}
