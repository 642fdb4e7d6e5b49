/*
 * Success flag with an optional id and error text, the error defaulting to null.
 */
package brametra.com.idcontrol.common

open class ResponseModel(val success : Boolean, val id: Int?, val error : String? = null)
