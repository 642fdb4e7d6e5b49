package brametra.com.idcontrol.realm.repositories

import brametra.com.idcontrol.common.BaseRepository
import brametra.com.idcontrol.realm.entities.Company

/**
 * Repository for perform Company CRUD operations
 */
class CompanyRepository: BaseRepository<Company>(Company::class) {
}
