// Stand-in for Realm (in-memory object store, for running the app on the JVM under Robolectric).
package io.realm;

/**
 * Base class of stored model classes. An object is managed once a Realm stored it (createObject,
 * createObjectFromJson, copyToRealmOrUpdate) and stays so until it is deleted.
 */
public abstract class RealmObject {
    /** The store holding this object, null while unmanaged or after deletion. Skipped by reflection. */
    transient volatile Realm realm;

    public RealmObject() {
    }

    /**
     * Removes this object from its store and sets to null every to-one link to it in other stored
     * objects. Throws IllegalStateException if the object is unmanaged or already deleted.
     */
    public void deleteFromRealm() {
        Realm owner = realm;
        if (owner == null) {
            throw new IllegalStateException("Object is not managed by a Realm (never stored, or already deleted), so it cannot be removed.");
        }
        owner.delete(this);
    }
}
