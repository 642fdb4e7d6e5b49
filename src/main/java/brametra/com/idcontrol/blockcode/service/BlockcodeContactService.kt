/*
 * Syncs a block code's contacts between the server and the local repository, reporting through
 * callbacks whose String is an error message or null. index pages through the remote list and
 * parses each page into entities within a transaction, while regenerate restarts paging at 1.
 * delete and toggleActivate call the server for contacts with a nonzero blockcode_contact_id and
 * mirror the change locally only on success, but change id-0 contacts locally only.
 */
package brametra.com.idcontrol.blockcode.service

import java.util.Date
import brametra.com.idcontrol.blockcode.parser.BlockcodeContactParser
import brametra.com.idcontrol.common.BaseRetrofit
import brametra.com.idcontrol.common.addThreads
import brametra.com.idcontrol.common.getError
import brametra.com.idcontrol.realm.entities.Blockcode
import brametra.com.idcontrol.realm.entities.BlockcodeContact
import brametra.com.idcontrol.realm.repositories.BlockcodeContactRepository

class BlockcodeContactService: BaseRetrofit<BlockcodeContactInterface>(BlockcodeContactInterface::class.java){
    /**
     * Next page to request; each index call uses it and then advances it, so call order decides
     * which page is fetched.
     */
    var page: Int = 1
    val repository by lazy{ BlockcodeContactRepository() }

    fun regenerate(blockcode: Blockcode, callback: (List<BlockcodeContact>, String?) -> Unit) {
        this.page = 1
        this.index(blockcode, callback)
    }

    fun index(blockcode: Blockcode, callback: (List<BlockcodeContact>, String?) -> Unit) {
        val strPage = "$page"
        // The increment happens before the request completes, so page=1 requests "1" and leaves 2
        // even if the call fails.
        this.page++
        service.index(blockcode.blockcode_id.toString(), strPage)
            .addThreads()
            .subscribe(
                {
                    val parser = BlockcodeContactParser()
                    parser.blockcode = blockcode
                    // Every item of the page is parsed inside one transaction, and on error the
                    // callback gets an empty list.
                    repository.begin()
                    val items = it.items.map{ parser.parse(it) }
                    repository.commit()
                    callback(items, null)
                },
                { callback(listOf(), it.getError()) })
    }

    fun delete(blockcodeContact: BlockcodeContact, callback: (String?) -> Unit) {
        // An id of 0 means the contact has no server record, so it is removed locally without a
        // request.
        if (blockcodeContact.blockcode_contact_id == 0)
            repository.delete(blockcodeContact).apply{callback(null)}
        else
            service.delete(blockcodeContact.blockcode_contact_id.toString())
                .addThreads()
                .subscribe(
                    {repository.delete(blockcodeContact).apply{callback(null)}},
                    {callback(it.getError())}
                )
    }

    /**
     * The action sent is the target state: an inactive contact requests "active" and an active one
     * "deactive".
     */
    fun toggleActivate(blockcodeContact: BlockcodeContact, callback: (String?) -> Unit) {
        if (blockcodeContact.blockcode_contact_id == 0)
            inverseActive(blockcodeContact).apply{callback(null)}
        else
            service.toggleActivation(
                blockcodeContact.blockcode_contact_id.toString(),
                if (!blockcodeContact.isActive) "active" else "deactive")
                .addThreads()
                .subscribe(
                    {inverseActive(blockcodeContact).apply{callback(null)}},
                    {callback(it.getError())}
                )
    }

    private fun inverseActive(blockcodeContact: BlockcodeContact){
        repository.begin()
        blockcodeContact.isActive = !blockcodeContact.isActive
        repository.commit()
    }

    fun resendEmail(blockcodeContact: BlockcodeContact, callback: (String?) -> Unit) {
        // For id 0 no request is made and the callback is never invoked.
        if (blockcodeContact.blockcode_contact_id != 0)
            service.resendEmail(blockcodeContact.blockcode_contact_id.toString())
                .addThreads()
                .subscribe(
                    {repository.begin()
                     blockcodeContact.sentEmailDate = Date()
                     repository.commit()
                     callback(null)},
                    {callback(it.getError())}
                )
    }
}
