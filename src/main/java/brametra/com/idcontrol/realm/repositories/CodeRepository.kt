package brametra.com.idcontrol.realm.repositories

import brametra.com.idcontrol.common.BaseRepository
import brametra.com.idcontrol.realm.entities.Code

/**
 * Repository for perform Code CRUD operations
 */
class CodeRepository: BaseRepository<Code>(Code::class) {
}
