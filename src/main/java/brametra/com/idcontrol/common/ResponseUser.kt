/*
 * Carries three integer ids together: a realm id, a user id and a user role id.
 */
package brametra.com.idcontrol.common

data class ResponseUser(val realmId: Int, val user_id: Int, val user_role_id: Int)
