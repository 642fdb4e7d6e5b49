// Stand-in for Realm (in-memory object store, for running the app on the JVM under Robolectric).
package io.realm;

import java.util.List;

/** What RealmResults and RealmList share: a list whose objects can all be deleted from the store. */
public interface OrderedRealmCollection<E> extends List<E> {
    /** Deletes every object of the collection from the store. Returns true if anything was deleted. */
    boolean deleteAllFromRealm();
}
