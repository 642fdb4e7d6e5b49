package brametra.com.idcontrol.common

/**
 * Body of a contact that a block of codes is sent to.
 */
data class BlockcodeContactRequest(val name: String, val email: String)
