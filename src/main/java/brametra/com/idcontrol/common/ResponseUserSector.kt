/*
 * Pairs two lists of untyped string-keyed maps, one for users and one for sectors.
 */
package brametra.com.idcontrol.common

data class ResponseUserSector(val users: List<Map<String, Any>>, val sectors: List<Map<String, Any>>)
