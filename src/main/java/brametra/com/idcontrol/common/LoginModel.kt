/*
 * Holds optional login fields, each defaulting to null, as one data class.
 */
package brametra.com.idcontrol.common

data class LoginModel(
    val email: String? = null,
    val password: String? = null,
    val code: String? = null,
    val id: Int? = null,
    val name: String? = null
)
