/*
 * Loads the current company's events, skipping the request when events exist unless forced,
 * otherwise fetching them and parsing each item with that company; completion receives null on
 * success or an error string.
 */
package brametra.com.idcontrol.main.company

import brametra.com.idcontrol.common.BaseRetrofit
import brametra.com.idcontrol.common.PageResult
import brametra.com.idcontrol.common.addThreads
import brametra.com.idcontrol.common.user
import brametra.com.idcontrol.common.getError
import brametra.com.idcontrol.event.parser.EventParser
import brametra.com.idcontrol.realm.entities.Company
import brametra.com.idcontrol.realm.repositories.EventRepository

class CompanyService : BaseRetrofit<CompanyInterface>(CompanyInterface::class.java) {
    val repository : EventRepository by lazy { EventRepository() }


    fun events(isForceDownload :Boolean = false,completion: (String?) -> Unit) {
        // If no user, company or role id is available, the method returns without ever calling
        // completion.
        val company = user?.currentCompany() ?: return
        val userRoleId = user?.user_role_id ?: return

        //if we already have events, it's not necessary to download again
        if (company.events?.isNotEmpty() == true && !isForceDownload){
            // Null means success here, the same as after a completed download.
            completion(null)
            return
        }

        // This runs before the request is made, so it happens even when the download later fails.
        repository.drop()
        service.events(company.company_id.toString(),userRoleId.toString()).addThreads().subscribe ({
            save(company, it)
            completion(null)
        },{
            completion(it.getError())
        })

    }

    private fun save(company: Company, pr: PageResult<Map<String, Any>>) {
        val parser = EventParser()
        parser.company = company
        pr.items.map {
            parser.parse(it)
        }
    }
}
