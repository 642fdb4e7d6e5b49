/*
 * Declares one GET endpoint that puts the postal code into the path and parses the JSON into
 * CepModel.
 */
package brametra.com.idcontrol.common

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Path

interface CepInterface {
    @GET("{cep}/json")
    fun request(@Path("cep") cep: String): Observable<CepModel>
}
