/*
 * Provides generic Realm access for one RealmObject class over the Realm from realmInstance. Every
 * query starts from a fresh RealmQuery and adds equalTo conditions only for String, Int, Float and
 * Boolean values. where() builds up conditions on the repository itself, and get() or delete() use
 * them. begin, commit and rollback act only when allowCommit is true and the transaction state
 * matches, so a caller can hold one transaction across several calls. The deleting methods post
 * their completion through runOnMainThread.
 */
package brametra.com.idcontrol.common

import io.realm.OrderedRealmCollection
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults
import kotlin.reflect.KClass
import org.json.JSONObject

open class BaseRepository<T: RealmObject>(private val klass: KClass<T>) {

    /**
     * realmInstance is read again on every access and must be non-null whenever any member touches
     * realm.
     */
    private val realm: Realm get() = realmInstance!!

    /**
     * This is a getter, so each read returns a new query with no conditions; the filter methods
     * keep one instance in a local so that conditions chain.
     */
    private val realmModel: RealmQuery<T> get() = realm.where(klass.java)
    /**
     * Conditions build up across where() calls. get() and delete() clear them.
     */
    private val whereField = hashMapOf<String, Any>()
    val isInTransaction get() = realm.isInTransaction
    open fun save(item: T) {
        try {
            // If a transaction is already open, save joins it, and commit() below then commits it
            // too. Errors are thrown on to the caller after the rollback.
            if (!isInTransaction) begin()
            realm.copyToRealmOrUpdate(item)
            // With allowCommit false, begin and commit do nothing, so the write relies on a
            // transaction the caller already holds.
            commit()
        } catch (e: Exception) {
            rollback()
            throw e
        }
    }

    fun begin() { if (!isInTransaction && allowCommit) realm.beginTransaction() }
    fun rollback() {
        if (isInTransaction && allowCommit)
            realm.cancelTransaction()
    }

    /**
     * The Realm create calls need an open transaction. Map keys become JSON field names, and a
     * null result falls back to an empty object.
     */
    fun create(map: Map<String, Any>? = null): T {
        var obj: RealmObject?
        if (map != null) {
            val jsonObject = JSONObject(map)
            obj = realm.createObjectFromJson(klass.java, jsonObject)
            if (obj == null) {
                obj = realm.createObject(klass.java)
            }
        } else {
            obj = realm.createObject(klass.java)
        }

        return obj as T
    }

    fun createWithId(id: Int? = null): T {
        return realm.createObject(klass.java, id ?: newId())
    }

    fun newId(): Int {
        // Example: a largest id of 7 gives 8; with no rows, max returns null, so the result is 1.
        val maxId = realmModel.max("id")
        return (maxId?.toInt() ?: 0) + 1
    }

    fun findOrCreate(field: String, value: Any?): T {
        val intValue = value.castToInt()
        // A value of 0 skips the lookup and creates an object with a new id.
        return if (intValue == 0)
            createWithId()
        else {
            // Example: a value of 5 looks up field == 5 and, if nothing matches, creates an object
            // with id 5, even when field is not id.
            find(field, intValue) ?: createWithId(intValue)
        }

    }

    fun commit() {
        if (isInTransaction && allowCommit) realm.commitTransaction()
    }

    fun all(): RealmResults<T> {
        return filter()
    }

    fun where(field: String, value: Any): BaseRepository<T> {
        return apply {
            // Returns this for chaining, as in where("a", 1).where("b", "x").get(); setting the
            // same field twice keeps the last value.
            whereField[field] = value
        }
    }

    fun get(): RealmResults<T> {
        val elements = filter(whereField)
        // Clearing after the query lets the next chain start empty; the conditions live on this
        // instance, so every caller of it shares them.
        whereField.clear()
        return elements
    }

    fun delete(item: T?) {
        if (item != null) {
            begin()
            item.deleteFromRealm()
            commit()
        }
    }

    fun delete(completion: (() -> Unit)? = null) {
        // The conditions are cleared before the transaction, so they are gone even if the delete
        // throws.
        val elements = filter(whereField)
        whereField.clear()
        realm.executeTransaction {
            elements.deleteAllFromRealm()
            completion?.run {
                runOnMainThread {
                    completion()
                }
            }
        }
    }

    fun find(field: String, value: Any?): T? {
        return if (value == null) null else find(mapOf(field to value))
    }

    fun find(map: Map<String, Any>): T? {
        return this.filter(map).firstOrNull()
    }

    fun first(): T? {
        return realmModel.findFirst()
    }

    fun filter(map: Map<String, Any>? = null): RealmResults<T> {
        val model = realmModel
        map?.run {
            for ((key, value) in this) {
                // Values of other types, such as Long, add no condition, and that key then matches
                // every row; the conditions are ANDed.
                when (value) {
                    is String -> model.equalTo(key, value)
                    is Int -> model.equalTo(key, value)
                    is Float -> model.equalTo(key, value)
                    is Boolean -> model.equalTo(key, value)
                }
            }
        }
        return model.findAll()
    }

    fun filterOr(field: String,  vararg values: Any): RealmResults<T> {
        // Example: filterOr("status", 1, 2) builds [{status: 1}, {status: 2}] and queries status
        // == 1 OR status == 2.
        val array = arrayListOf<Map<String, Any>>()
        for (value in values) {
            array.add(mapOf(field to value))
        }
        return filter(array, true)
    }

    fun filterIn(field: String, items: Collection<Int>): RealmResults<T> {
        val model = realmModel
        model.`in`(field, items.toTypedArray())
        return model.findAll()
    }

    fun filter(list: List<*>? = null, isOr: Boolean = false): RealmResults<T> {
        val model = realmModel
        list?.run {
            for (any in this) {
                // Non-map elements and non-String keys are skipped. With isOr, or() follows every
                // entry of every map except the last map, so the last map's entries stay ANDed.
                if (any is Map<*, *>)
                    for ((key, value) in any) {
                        if (key !is String) continue
                        when (value) {
                            is String -> model.equalTo(key, value)
                            is Int -> model.equalTo(key, value)
                            is Float -> model.equalTo(key, value)
                            is Boolean -> model.equalTo(key, value)
                        }
                        // OR goes between conditions only, never after the last one.
                        if (isOr && any !== last())
                            model.or()

                    }
            }

        }
        return model.findAll()
    }

    private fun resultToList(items: RealmResults<T>): RealmList<T> {
        val array = RealmList<T>()
        array.addAll(items.subList(0, items.size))
        return array
    }

    fun drop(filterItem: Any? = null, completion: (() -> Unit)? = null) {
        // A RealmList is deleted as it is, a list or map becomes an AND filter, and anything else,
        // null included, selects every row.
        val items: OrderedRealmCollection<T> = when (filterItem) {
            is RealmList<*> -> filterItem as RealmList<T>
            is List<*> -> this.filter(filterItem)
            is Map<*, *> -> this.filter(filterItem as Map<String, Any>)
            else -> this.all()
        }

        if (items.size == 0) {
            // With nothing to delete, completion runs at once on the calling thread, without a
            // transaction or runOnMainThread.
            completion?.invoke()
        } else {
            realm.executeTransaction {
                items.deleteAllFromRealm()
                runOnMainThread {
                    completion?.invoke()
                }
            }
        }
    }

    /**
     * Setting this to false makes begin, commit and rollback do nothing, leaving transaction
     * control to the caller.
     */
    var allowCommit = true
}
