/*
 * Converts between Company entities and plain maps. One parse builds a map for sending. The other
 * upserts a Company by "id" inside a repository transaction, attaching the user property and
 * parsing any nested "users" maps through a UserParser tied to the new model. The user property
 * must be set before map parsing if the company should link to a user.
 */
package brametra.com.idcontrol.login.parser

import brametra.com.idcontrol.common.castToInt
import brametra.com.idcontrol.realm.entities.Company
import brametra.com.idcontrol.realm.entities.User
import brametra.com.idcontrol.realm.repositories.CompanyRepository

class CompanyParser {
    var user: User? = null

    private val repository: CompanyRepository by lazy { CompanyRepository() }

    fun parse(company: Company): Map<String, Any?> {
        // Missing optional values become "" rather than null, and this includes lat and lng, so
        // receivers may get either a number or an empty string.
        val map = hashMapOf<String, Any?>(
                "id" to company.company_id,
                "company" to company.company,
                "address" to (company.address ?: ""),
                "addressNumber" to (company.addressNumber ?: ""),
                "addressComplement" to (company.addressComplement ?: ""),
                "neighborhood" to (company.neighborhood ?: ""),
                "city" to (company.city ?: ""),
                "state" to (company.state ?: ""),
                "zipCode" to (company.zipCode ?: ""),
                "lat" to (company.lat ?: ""),
                "lng" to (company.lng ?: ""),
                "obs" to (company.obs ?: ""),
                "country" to (company.country ?: "")
        )
        // The "user_role_id" key is added only when the role is present, so readers must handle
        // its absence.
        company.user_role_id?.apply {
            map["user_role_id"] = this.toInt()
        }
        return map
    }

    fun parse(map: Map<String, Any?>): Company {
        val company_id = castToInt(map["id"])

        // Every change, including the nested users, sits between begin() and commit(), so the
        // write happens as one transaction.
        return repository.run {
            begin()
            // An existing record with the same company_id is updated in place; otherwise a new one
            // is created.
            val model = find("company_id", company_id) ?: createWithId()
            repository.apply {
                model.company_id        = company_id
                // Only "company" falls back to ""; the other fields become null when they are
                // missing or not a String.
                model.company           = map["company"] as? String ?: ""
                model.address           = map["address"] as? String
                model.addressNumber     = map["addressNumber"] as? String
                model.addressComplement = map["addressComplement"] as? String
                model.neighborhood      = map["neighborhood"] as? String
                model.city              = map["city"] as? String
                model.state             = map["state"] as? String
                model.zipCode           = map["zipCode"] as? String
                // A value stored as a boxed Integer, for example 10, fails the Double cast and
                // becomes null.
                model.lat               = map["lat"] as? Double
                model.lng               = map["lng"] as? Double
                model.obs               = map["obs"] as? String
                model.country           = map["country"] as? String
                model.user              = user


                 // One UserParser is shared by all nested users, and each one is linked to this
                 // model while the transaction is still open.
                 val userParser = UserParser().apply { company = model }
                (map["users"] as? List<Map<String, Any?>>)?.forEach {
                    userParser.parse(it)
                }
            }
            commit()
            model
        }
    }



}
