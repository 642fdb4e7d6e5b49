/*
 * Declares process-wide mutable globals that the Application and the activities read and write.
 */
@file:JvmName("AppKt")

package brametra.com.idcontrol.common

import android.content.Context
import io.reactivex.subjects.PublishSubject
import io.realm.Realm
import brametra.com.idcontrol.main.MainActivity
import brametra.com.idcontrol.realm.entities.User

var globalContext: Context?=null
var mainActivity: MainActivity?=null
var realmInstance: Realm?=null
var user: User?=null
val databaseVersion: Long = 4
/**
 * Keyed by the target activity's simple class name; BaseActivity.onCreate consumes and removes the
 * entry.
 */
var mapParameters = hashMapOf<String, Any>()
var userObserver = PublishSubject.create<User>()
var playerId = ""
