/*
 * Declares the Retrofit GET endpoint that returns a company's events for one user role as paged
 * untyped maps.
 */
package brametra.com.idcontrol.main.company

import io.reactivex.Observable
import brametra.com.idcontrol.common.PageResult
import retrofit2.http.GET
import retrofit2.http.Path

interface CompanyInterface {
    @GET("company/{id}/{user_role_id}/events")
    fun events(@Path("id") id: String, @Path("user_role_id") user_role_id: String): Observable<PageResult<Map<String, Any>>>
}
