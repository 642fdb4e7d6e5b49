/*
 * Keeps a company's users in local repositories and, for users with a nonzero role id, in the
 * remote service as well. save writes a User and, for a new user, a CompanyUser linking it to the
 * current company, inside one begin/commit block. delete calls the remote service first when the
 * role id needs it, and clears local data only on success. The local clearing, in
 * removeFromDatabase, hands the user's event users and sectors over to the imported user before
 * removing the CompanyUser and the User.
 */
package brametra.com.idcontrol.event.user.service

import brametra.com.idcontrol.common.BaseRetrofit
import brametra.com.idcontrol.common.addThreads
import brametra.com.idcontrol.common.getError
import brametra.com.idcontrol.common.user
import brametra.com.idcontrol.event.user.service.retrofit.UserInterface
import brametra.com.idcontrol.realm.entities.CompanyUser
import brametra.com.idcontrol.realm.entities.User
import brametra.com.idcontrol.realm.repositories.CompanyUserRepository
import brametra.com.idcontrol.realm.repositories.EventUserRepository
import brametra.com.idcontrol.realm.repositories.SectorRepository

class CompanyUserService : BaseRetrofit<UserInterface>(UserInterface::class.java)
{
    // Services and repositories
    val userService by lazy { UserService() }
    /**
     * Reuses the repository owned by userService rather than building another one.
     */
    val userRepository by lazy { userService.repository }
    val companyUserRepository by lazy { CompanyUserRepository() }
    val eventUserRepository by lazy { EventUserRepository() }
    val sectorRepository by lazy { SectorRepository() }

    // Repositories
    val repository by lazy { CompanyUserRepository() }

    // Properties
    val company get() = user?.currentCompany()

    fun save
    (
        name: String,
        email: String,
        password: String?,
        userItem: User? = null,
        user_role_id: Int = 0
    ): User
    {
        userRepository.begin()
        val user = userItem ?: userRepository.createWithId()
        userRepository.apply {
            user.apply {
                // An existing nonzero role id is kept. For example, a stored 7 stays 7 even if 3
                // is passed, while a stored 0 takes the argument.
                if (this.user_role_id == 0)
                    this.user_role_id = user_role_id
                this.name = name
                this.email = email
                // A null password leaves the stored one unchanged.
                password?.let { this.password = it }
                this.mustSave = true
            }
            // Only a newly created user gets a CompanyUser link, so editing an existing user adds
            // no second link.
            if (userItem == null)
                companyUserRepository.createWithId().also { companyUser ->
                    companyUser.company = company
                    companyUser.user = user
                }
            commit()
        }
        return user
    }

    fun add()
    {
        // A null company or a null companyUsers list counts as zero, so the link is still created
        // in those cases.
        if ((company?.companyUsers?.size ?: 0) == 0)
        {
            repository.apply {
                begin()
                createWithId().also { companyUser ->
                    companyUser.company = this@CompanyUserService.company
                    companyUser.user = user
                }
                commit()
            }
        }
    }

    fun delete(user: User, callback: (String?) -> Unit)
    {
        // A role id of 0 is removed locally at once, while any other value is first deleted
        // remotely by that id.
        when (user.user_role_id) {
            0 -> {
                removeFromDatabase(user)
                callback(null)
            }
            else -> {
                service
                    .delete(user.user_role_id)
                    .addThreads()
                    .subscribe(
                        {
                            removeFromDatabase(user)
                            callback(null)
                        },
                        {
                            // On failure, local data stays untouched and the callback gets the
                            // error text instead of null.
                            callback(it.getError())
                        }
                    )
            }
        }
    }

    private fun removeFromDatabase(deleteUser: User)
    {
        // Check EventUser for changes
        eventUserRepository.apply {
            begin()
            // Every event user is loaded and filtered in memory to find the ones tied to the
            // deleted user.
            all().filter {
                it.user?.id == deleteUser.id
            }.forEach { eventUser ->
                // Update global flag
                eventUser.event?.updateMustSave()
                // Change responsible
                eventUser.user = user
            }
            commit()
        }

        // Check Sector for changes
        sectorRepository.apply {
            begin()
            all().filter {
                it.user?.id == deleteUser.id
            }.forEach { sector ->
                // Update global flag
                sector.updateMustSave()
                sector.user = user
            }
            commit()
        }

        // Remove the CompanyUser and the User
        repository.apply {
            // find returns null when the company has no link for this user.
            delete(
                company?.companyUsers?.find {
                    it.user?.id == deleteUser.id
                }
            )
        }
        // The User is removed last, after the event-user and sector references to it have been
        // reassigned.
        userRepository.delete(deleteUser)
    }
}
