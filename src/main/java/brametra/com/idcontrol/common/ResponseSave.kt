/*
 * Top of the nested result: the event, which holds sectors, subsectors and blockcodes, plus users.
 */
package brametra.com.idcontrol.common

data class ResponseSave(val event: ResponseEvent, val users : List<ResponseUser>)
