package brametra.com.idcontrol.realm.repositories

import brametra.com.idcontrol.common.BaseRepository
import brametra.com.idcontrol.realm.entities.User

/**
 * Repository to perform User CRUD operations
 */
class UserRepository: BaseRepository<User>(User::class) {
}
