/*
 * Looks up an address by postal code on the idcontrol.cep host or the viacep default.
 */
package brametra.com.idcontrol.common

class CepService: BaseRetrofit<CepInterface>(CepInterface::class.java) {
    override fun baseUri(): String {
        return System.getProperty("idcontrol.cep") ?: "https://viacep.com.br/ws/"
    }

    fun request(cep: String, completion: (CepModel?) -> Unit) {
        // Any other length reports null without a network call; for example "12345-678" has nine
        // characters.
        if (cep.length != 8){
            completion(null)
            return
        }
        // Both outcomes reach completion on the main thread; any error becomes null.
        service.request(cep).addThreads().subscribe ({ completion(it) }, { completion(null) })
    }
}
