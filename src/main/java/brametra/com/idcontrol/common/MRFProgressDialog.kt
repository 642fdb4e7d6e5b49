/*
 * Declares an empty class with no members or behavior.
 */
package brametra.com.idcontrol.common

class MRFProgressDialog
