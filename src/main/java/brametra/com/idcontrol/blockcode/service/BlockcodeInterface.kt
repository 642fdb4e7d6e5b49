/*
 * Declares the Retrofit endpoints for block codes on the server: deleting one by id and posting a
 * contact to it, both answered with a ResponseModel.
 */
package brametra.com.idcontrol.blockcode.service

import io.reactivex.Observable
import brametra.com.idcontrol.common.BlockcodeContactRequest
import brametra.com.idcontrol.common.ResponseModel
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.POST
import retrofit2.http.Path

interface BlockcodeInterface {
    @DELETE("block-code/{id}")
    fun delete(
        @Path("id") id: String
    ): Observable<ResponseModel>


    /**
     * The id is the server-side blockcode_id and goes into the path as a string.
     */
    @POST("block-code/{id}/contact")
     fun email(
        @Path("id") id: String,
        @Body contact: BlockcodeContactRequest
    ): Observable<ResponseModel>
}
