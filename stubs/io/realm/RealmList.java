// Stand-in for Realm (in-memory object store, for running the app on the JVM under Robolectric).
package io.realm;

import java.util.ArrayList;

/**
 * A to-many list. In this stand-in it is a plain ArrayList; the store does not track it.
 */
public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    private static final long serialVersionUID = 1L;

    public RealmList() {
        super();
    }

    /** Deletes each object of the list from the store (see RealmObject.deleteFromRealm), then empties the list. */
    @Override
    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        for (E object : new ArrayList<E>(this)) {
            ((RealmObject) object).deleteFromRealm();
        }
        clear();
        return any;
    }
}
