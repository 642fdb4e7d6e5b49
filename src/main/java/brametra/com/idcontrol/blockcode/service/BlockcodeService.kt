/*
 * Keeps block codes and their e-mail contacts in step between local repositories and the server
 * client inherited from BaseRetrofit. Local writes run between a repository begin and commit. A
 * blockcode_id of 0 marks a block the server has not seen, so delete and email then act only
 * locally. Otherwise they call the server and change local data only in the success handler.
 * Callbacks get null on success, or a message string otherwise.
 */
package brametra.com.idcontrol.blockcode.service

import java.util.Date
import brametra.com.idcontrol.common.BaseRetrofit
import brametra.com.idcontrol.common.BlockcodeContactRequest
import brametra.com.idcontrol.common.addThreads
import brametra.com.idcontrol.common.getError
import brametra.com.idcontrol.realm.entities.Blockcode
import brametra.com.idcontrol.realm.entities.Subsector
import brametra.com.idcontrol.realm.repositories.BlockcodeContactRepository
import brametra.com.idcontrol.realm.repositories.BlockcodeRepository

class BlockcodeService : BaseRetrofit<BlockcodeInterface>(BlockcodeInterface::class.java) {

    /**
     * Both repositories are built on first use and reused for the life of this service.
     */
    val repository: BlockcodeRepository by lazy { BlockcodeRepository() }

        val blockcodeContactRepository: BlockcodeContactRepository by lazy { BlockcodeContactRepository() }

    /**
     * Creates a local block for the subsector with qtde codes and the current time. It is stored
     * in one transaction and flagged with updateMustSave, and nothing is sent to the server here.
     */
    fun add (
                subsector: Subsector,
        qtde: Int
    ) {
        repository.begin()
        val block = repository.createWithId()
        block.totalCodes = qtde
        block.subsector = subsector
        block.created_at = Date()
        block.updateMustSave()
        repository.commit()
    }

    fun delete(
        blockcode: Blockcode,
        callback: (String?) -> Unit) {

        // A block code with id 0 exists only locally and has not been sent to the server yet
        if(blockcode.blockcode_id == 0) {
            repository.delete(blockcode)
            callback(null)
            return
        }

        // The local copy is removed only after the server delete emits, so a failed request keeps
        // it and the callback gets the error text.
        service.delete(blockcode.blockcode_id.toString())
            .addThreads()
            .subscribe({
                repository.delete(blockcode)
                callback(null)
            }, { callback(it.getError()) })
    }

    fun email(
        blockcode: Blockcode,
        name: String,
        email: String,
        callback: (String?) -> Unit) {

        // Not yet on the server: keep the contact locally so it is sent later
        if(blockcode.blockcode_id == 0) {
            saveContact(blockcode, 0, name, email)
            // The contact was stored, yet the callback still gets a non-null notice, so callers
            // cannot treat every non-null value as an error.
            callback("O email será enviado assim que o evento for salvo")
            return
        }

        val contact = BlockcodeContactRequest(
            name,
            email
        )

        service.email(blockcode.blockcode_id.toString(), contact)
            .addThreads()
            .subscribe({
                // If the response has no id, the contact is stored with 0, so saveContact flags it
                // with updateMustSave like an offline contact.
                saveContact(blockcode, it.id ?: 0, name, email)
                callback(null)
            }, { callback(it.getError()) })
    }

    /**
     * Stores one contact row linked to the block in its own transaction; id is the server's
     * blockcode_contact_id, or 0 if there is none.
     */
    private fun saveContact (
                blockcode: Blockcode,
        id: Int,
        name: String,
        email: String
        ) {
        blockcodeContactRepository.begin()
        val item = blockcodeContactRepository.createWithId()
        item.blockcode_contact_id = id
        item.name = name
        item.email = email
        item.blockcode = blockcode

        // Only contacts without a server id are flagged; a contact saved with, say, id 15 after a
        // successful post is left unflagged.
        if(id == 0) {
            item.updateMustSave()
        }

        blockcodeContactRepository.commit()
    }
}
