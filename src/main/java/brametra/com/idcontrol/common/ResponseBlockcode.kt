/*
 * Blockcode realm id and id with realm and id pairs of its contacts.
 */
package brametra.com.idcontrol.common

data class ResponseBlockcode(val realmId : Int, val id : Int, val contacts : List<RealmPair>)
