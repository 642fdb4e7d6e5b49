/*
 * Subsector realm id and id with its list of blockcodes.
 */
package brametra.com.idcontrol.common

data class ResponseSubsector(val realmId : Int, val id : Int, val blockcodes : List<ResponseBlockcode>)
