/*
 * Pairs a realm id with an id, as in blockcode contacts.
 */
package brametra.com.idcontrol.common

data class RealmPair(val realmId: Int, val id: Int)
