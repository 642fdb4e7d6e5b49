/*
 * Holds the address fields read by Gson; each is nullable because a field may be absent.
 */
package brametra.com.idcontrol.common

data class CepModel (
    val logradouro: String?,
    val bairro: String?,
    val localidade: String?,
    val uf: String?
)
