// Stand-in for Realm (in-memory object store, for running the app on the JVM under Robolectric).
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Live, read-only query result: every size() and get() re-runs the query against the store's
 * current contents. iterator() and listIterator() walk a snapshot taken when they are made.
 * add/set/remove throw UnsupportedOperationException.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    /** Frozen copy of the query; never changed after construction. */
    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public int size() {
        return query.snapshot().size();
    }

    @Override
    public E get(int index) {
        return query.snapshot().get(index);
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(query.snapshot()).iterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return Collections.unmodifiableList(query.snapshot()).listIterator(index);
    }

    /**
     * Deletes every object currently matching from the store (see RealmObject.deleteFromRealm).
     * Returns true if anything was deleted.
     */
    @Override
    public boolean deleteAllFromRealm() {
        return query.deleteAll();
    }
}
