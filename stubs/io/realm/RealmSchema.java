// Stand-in for Realm (in-memory object store, for running the app on the JVM under Robolectric).
package io.realm;

import java.util.HashMap;
import java.util.Map;

/**
 * Schema seen by a migration. Plain recorder: get(name) hands out one RealmObjectSchema per class
 * name, created on first request, so every class name counts as present.
 */
public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema() {
    }

    public synchronized RealmObjectSchema get(String className) {
        if (className == null) {
            return null;
        }
        RealmObjectSchema schema = classes.get(className);
        if (schema == null) {
            schema = new RealmObjectSchema(className);
            classes.put(className, schema);
        }
        return schema;
    }
}
