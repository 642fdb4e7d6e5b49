// Stand-in for Realm (in-memory object store, for running the app on the JVM under Robolectric).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a RealmResults&lt;X&gt; field as the live back-link list of the X objects whose to-one
 * link field named by value() points at the owning object. The store fills the field when the
 * owning object becomes managed. The FIELD target makes Kotlin put it on the backing field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkingObjects {
    String value();
}
