// Stand-in for Realm (in-memory object store, for running the app on the JVM under Robolectric).
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Schema of one class as seen by a migration. Plain recorder: added fields are only remembered,
 * nothing is changed in any stored object.
 */
public class RealmObjectSchema {
    private final String className;
    /** Field name to its Class (plain field) or its target RealmObjectSchema (link field). */
    private final Map<String, Object> addedFields = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public synchronized RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        addedFields.put(fieldName, fieldType);
        return this;
    }

    public synchronized RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        addedFields.put(fieldName, objectSchema);
        return this;
    }

    @Override
    public synchronized String toString() {
        return "RealmObjectSchema(" + className + ", added " + addedFields.keySet() + ")";
    }
}
