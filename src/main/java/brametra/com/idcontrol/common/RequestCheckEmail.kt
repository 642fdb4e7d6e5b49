/*
 * Holds an email and sector_id; the class is open for subclassing.
 */
package brametra.com.idcontrol.common

open class RequestCheckEmail(val email : String, val sector_id : Int)
