/*
 * Retrofit endpoint that deletes a subsector by id and returns the server's ResponseModel.
 */
package brametra.com.idcontrol.event.sector

import io.reactivex.Observable

import brametra.com.idcontrol.common.ResponseModel

import retrofit2.http.DELETE
import retrofit2.http.Path

interface SubsectorInterface {
    @DELETE("subsector/{id}")
    fun delete(@Path("id") id: Int): Observable<ResponseModel>
}
