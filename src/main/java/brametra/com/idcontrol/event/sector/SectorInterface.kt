/*
 * Retrofit endpoints that list an event's sectors as raw key-value maps for later parsing, and
 * delete a sector by id.
 */
package brametra.com.idcontrol.event.sector

import io.reactivex.Observable

import brametra.com.idcontrol.common.ResponseModel

import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Path

interface SectorInterface {
    @GET("event/{eventId}/sectors")
    fun sectorsByEventId(@Path("eventId") id: Int): Observable<List<Map<String, Any?>>>

    @DELETE("sector/{id}")
    fun delete(@Path("id") id: Int): Observable<ResponseModel>
}
