/*
 * Event id with its sectors; a ResponseSave holds one of these.
 */
package brametra.com.idcontrol.common

data class ResponseEvent(val id : Int, val sectors : List<ResponseSector>)
