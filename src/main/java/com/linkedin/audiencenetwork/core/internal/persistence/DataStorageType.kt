package com.linkedin.audiencenetwork.core.internal.persistence

/**
 * Enum class defining the type of data store.
 */
internal enum class DataStorageType {
    /**
     * Stored by name in the directory; renaming a constant breaks existing entries.
     */
    SHARED_PREFERENCES,
    FILE
}
