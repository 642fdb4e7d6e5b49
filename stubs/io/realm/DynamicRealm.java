// Stand-in for Realm (in-memory object store, for running the app on the JVM under Robolectric).
package io.realm;

/**
 * The realm handed to a RealmMigration. Only carries a recording RealmSchema; the store itself
 * never creates one (it never migrates), but a test may, to run a migration.
 */
public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
