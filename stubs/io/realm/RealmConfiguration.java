// Stand-in for Realm (in-memory object store, for running the app on the JVM under Robolectric).
package io.realm;

/**
 * Configuration of a store. Each configuration object owns one in-memory store: the first
 * Realm.getInstance(config) creates it empty, later calls with the same object return it.
 * schemaVersion and migration are only recorded (the store is new every start, so it never migrates).
 */
public class RealmConfiguration {
    final long schemaVersion;
    final RealmMigration migration;
    /** The store opened for this configuration; guarded by this configuration's monitor. */
    Realm realm;

    private RealmConfiguration(Builder builder) {
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
    }

    public static class Builder {
        private long schemaVersion;
        private RealmMigration migration;

        public Builder() {
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
