/*
 * Company id and event map, with user and sector map lists defaulting empty.
 */
package brametra.com.idcontrol.common

data class RequestEvent(val company_id : Int, val event : Map<String, Any?>, var users : List<Map<String, Any?>> = listOf(), var sectors : List<Map<String, Any?>> = listOf())
