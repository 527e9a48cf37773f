/*
 * Describes, for each supported storage backend, the driver libraries it needs and how to locate
 * them in the standard Maven repository layout. Each constant ties a storage type to a class name
 * and an ordered list of artifacts. The first artifact in that list is the primary one. The
 * single-value accessors report only on the primary artifact, while artifacts() exposes the whole
 * list. Callers resolve a backend through forStorageType and then build file names and download
 * paths from each Artifact record.
 */
package org.bralevan.axovaults.storage.dependency;

import java.util.ArrayList;
import java.util.List;

import org.bralevan.axovaults.config.StorageType;

public enum StorageDependency {
    /**
     * Artifacts are listed primary first, then the rest in the order written. Shared libraries
     * such as the logging API are repeated in each constant that needs them, because lists are
     * never merged across constants.
     */
    SQLITE(StorageType.SQLITE, "org.sqlite.JDBC", artifact(
            "org.xerial",
            "sqlite-jdbc",
            "3.46.1.0",
            "6dc7464e3803648d3ff18a7359bab6adf079fcd8495b18991f6f5edcb8ac6e3b"
    ), artifact(
            "org.slf4j",
            "slf4j-api",
            "2.0.7",
            "5d6298b93a1905c32cda6478808ac14c2d4a47e91535e53c41f7feeb85d946f4"
    )),
    MYSQL(StorageType.MYSQL, "com.mysql.cj.jdbc.Driver", artifact(
            "com.mysql",
            "mysql-connector-j",
            "8.4.0",
            "d77962877d010777cff997015da90ee689f0f4bb76848340e1488f2b83332af5"
    ), artifact(
            "com.google.protobuf",
            "protobuf-java",
            "3.25.1",
            "48a8e58a1a8f82eff141a7a388d38dfe77d7a48d5e57c9066ee37f19147e20df"
    )),
    MARIADB(StorageType.MARIADB, "org.mariadb.jdbc.Driver", artifact(
            "org.mariadb.jdbc",
            "mariadb-java-client",
            "3.3.3",
            "89d71a6ffd800c032b23e588108688d391631f0aba962ba2381cc82cb111b796"
    ), artifact(
            "com.github.waffle",
            "waffle-jna",
            "3.3.0",
            "301cb389402618a0a8e7fb56c4b47e20f1f9c774f99a3d7272435bae2d323580"
    ), artifact(
            "net.java.dev.jna",
            "jna",
            "5.13.0",
            "66d4f819a062a51a1d5627bffc23fac55d1677f0e0a1feba144aabdd670a64bb"
    ), artifact(
            "net.java.dev.jna",
            "jna-platform",
            "5.13.0",
            "474d7b88f6e97009b6ec1d98c3024dd95c23187c65dabfbc35331bcac3d173dd"
    ), artifact(
            "org.slf4j",
            "jcl-over-slf4j",
            "2.0.7",
            "41806757e1d26dae5d6db2ca7d4a5176eed2d6e709cd86564d4a11dab0601742"
    ), artifact(
            "org.slf4j",
            "slf4j-api",
            "2.0.7",
            "5d6298b93a1905c32cda6478808ac14c2d4a47e91535e53c41f7feeb85d946f4"
    ), artifact(
            "com.github.ben-manes.caffeine",
            "caffeine",
            "2.9.3",
            "1e0a7bbef1dd791653143f3f05d0e489934bf5481e58a87c9e619cd46b68729b"
    ), artifact(
            "org.checkerframework",
            "checker-qual",
            "3.42.0",
            "ccaedd33af0b7894d9f2f3b644f4d19e43928e32902e61ac4d10777830f5aac7"
    ), artifact(
            "com.google.errorprone",
            "error_prone_annotations",
            "2.27.0",
            "24c923372c58e35d0b9f16a028929bb9aedc77521867c274f2bd0735df5ba1f5"
    )),
    POSTGRESQL(StorageType.POSTGRESQL, "org.postgresql.Driver", artifact(
            "org.postgresql",
            "postgresql",
            "42.7.4",
            "188976721ead8e8627eb6d8389d500dccc0c9bebd885268a3047180274a6031e"
    ), artifact(
            "org.checkerframework",
            "checker-qual",
            "3.42.0",
            "ccaedd33af0b7894d9f2f3b644f4d19e43928e32902e61ac4d10777830f5aac7"
    )),
    REDIS(StorageType.REDIS, "redis.clients.jedis.Jedis", artifact(
            "redis.clients",
            "jedis",
            "5.1.5",
            "1f6f32b35dd4a30e87d7f4e4590b4c6877e3a216f5254feeaa27731d9488b49b"
    ), artifact(
            "org.slf4j",
            "slf4j-api",
            "2.0.7",
            "5d6298b93a1905c32cda6478808ac14c2d4a47e91535e53c41f7feeb85d946f4"
    ), artifact(
            "org.apache.commons",
            "commons-pool2",
            "2.12.0",
            "6d3bd18df8410f3e31b031aca582cc109342358a62a2759ebd0c4cdf30d06f8b"
    ), artifact(
            "org.json",
            "json",
            "20231013",
            "0f18192df289114e17aa1a0d0a7f8372cc9f5c7e4f7e39adcf8906fe714fa7d3"
    ), artifact(
            "com.google.code.gson",
            "gson",
            "2.11.0",
            "57928d6e5a6edeb2abd3770a8f95ba44dce45f3b23b7a9dc2b309c581552a78b"
    )),
    MONGODB(StorageType.MONGODB, "com.mongodb.client.MongoClient", artifact(
            "org.mongodb",
            "mongodb-driver-sync",
            "5.1.4",
            "341880078296edd762756440e9d6b1d6d2bf4d6b91975c2638e3da611f28b1c2"
    ), artifact(
            "org.mongodb",
            "bson",
            "5.1.4",
            "bba556a8acd4e87545c1b9a1cb25c12ce9587ed5bf01685f236c5d92abf1e676"
    ), artifact(
            "org.mongodb",
            "mongodb-driver-core",
            "5.1.4",
            "ae3dbfd439d5afe9e0d6abbd61ef27d858ca2d38083bb7361f69e243aff31dec"
    ), artifact(
            "org.mongodb",
            "bson-record-codec",
            "5.1.4",
            "698b2b9a10fdd49a3ed99ad2b7bcc8e797639c8c4a5c974de7f6fc8654bda655"
    )),
    H2(StorageType.H2, "org.h2.Driver", artifact(
            "com.h2database",
            "h2",
            "2.2.224",
            "b9d8f19358ada82a4f6eb5b174c6cfe320a375b5a9cb5a4fe456d623e6e55497"
    ));

    private final StorageType storageType;
    private final String driverClass;
    /**
     * Unmodifiable, and never empty because the constructor always adds the primary artifact
     * first.
     */
    private final List<Artifact> artifacts;

    StorageDependency(
            StorageType storageType,
            String driverClass,
            Artifact primary,
            Artifact... additional
    ) {
        this.storageType = storageType;
        this.driverClass = driverClass;
        // The primary artifact is added before the varargs so that it always sits at index 0.
        // List.of and List.copyOf reject null elements, so a null artifact makes enum class
        // initialization fail.
        List<Artifact> values = new ArrayList<>();
        values.add(primary);
        values.addAll(List.of(additional));
        this.artifacts = List.copyOf(values);
    }

    public StorageType storageType() {
        return storageType;
    }

    /**
     * group, artifact, version, sha256, fileName and mavenUrl describe only the primary artifact,
     * so use artifacts() to reach the others.
     */
    public String group() {
        return primary().group();
    }

    public String artifact() {
        return primary().artifact();
    }

    public String version() {
        return primary().version();
    }

    public String driverClass() {
        return driverClass;
    }

    public String sha256() {
        return primary().sha256();
    }

    /**
     * Returns the unmodifiable list itself, so callers cannot add or remove entries.
     */
    public List<Artifact> artifacts() {
        return artifacts;
    }

    public String fileName() {
        return primary().fileName();
    }

    public String mavenUrl() {
        return primary().mavenUrl();
    }

    /**
     * Index 0 is always present, for the reason given in the constructor.
     */
    private Artifact primary() {
        return artifacts.get(0);
    }

    /**
     * Scans in declaration order and returns the first constant whose type is the same instance.
     * When nothing matches, including for a null argument, it returns null rather than throwing,
     * so callers must check.
     */
    public static StorageDependency forStorageType(StorageType type) {
        for (StorageDependency dependency : values()) {
            if (dependency.storageType == type) {
                return dependency;
            }
        }
        return null;
    }

    /**
     * Short factory that keeps the constant declarations compact.
     */
    private static Artifact artifact(String group, String artifact, String version, String sha256) {
        return new Artifact(group, artifact, version, sha256);
    }

    /**
     * Maven coordinates for one jar. The checksum is carried as given and is not computed or
     * compared here.
     */
    public record Artifact(String group, String artifact, String version, String sha256) {

        public String fileName() {
            return artifact + "-" + version + ".jar";
        }

        public String mavenUrl() {
            String base = "https://repo1.maven.org/maven2/";
            String groupPath = group.replace('.', '/');
            return base + groupPath + "/" + artifact + "/" + version + "/" + fileName();
        }
    }
}
