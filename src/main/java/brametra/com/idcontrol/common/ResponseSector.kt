/*
 * Sector realm id and id with the subsectors nested beneath it.
 */
package brametra.com.idcontrol.common

data class ResponseSector(val realmId : Int, val id : Int, val subsectors : List<ResponseSubsector>)
