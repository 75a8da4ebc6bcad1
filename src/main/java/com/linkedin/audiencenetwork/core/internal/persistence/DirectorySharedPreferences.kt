/*
 * Keeps a key-to-DataStorageType directory in one private SharedPreferences file, storing each
 * type by its enum name. Every operation switches to the IO coroutine context first, and writes
 * use commit, so callers get a success flag only after the write has finished.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import android.content.SharedPreferences
import com.linkedin.audiencenetwork.core.CoroutineContextType
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * SharedPreferences-based directory implementation using sharedpreferences as directory,
 * to support key->data store mapping
 */
internal class DirectorySharedPreferences(
    private val appContext: Context,
    @CoroutineContextType(
        value = "IO_COROUTINE_CONTEXT"
    )
    private val ioCoroutineContext: CoroutineContext
) {
    private var sharedPreferences: SharedPreferences =
        appContext.getSharedPreferences(
            "linkedinAudienceNetworkDirectorySharedPreferences",
            Context.MODE_PRIVATE
        )

    suspend fun containsInDirectory(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.contains(key)
    }

    suspend fun storeInDirectory(key: String, store: DataStorageType): Boolean =
        withContext(ioCoroutineContext) {
            // commit writes synchronously and returns false if the write fails; storing the same
            // key again overwrites the earlier type.
            sharedPreferences.edit().putString(key, store.toString()).commit()
        }

    suspend fun removeFromDirectory(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.edit().remove(key).commit()
    }

    suspend fun getFromDirectory(key: String): DataStorageType? = withContext(ioCoroutineContext) {
        if (containsInDirectory(key)) {
            // valueOf throws IllegalArgumentException if the stored string is not a
            // DataStorageType constant name.
            sharedPreferences.getString(key, null)?.let { DataStorageType.valueOf(it) }
        } else {
            null
        }
    }

    /**
     * Returns the live preferences object, so edits made through it change this directory too.
     */
    suspend fun getDirectorySharedPreferences(): SharedPreferences =
        withContext(ioCoroutineContext) { sharedPreferences }
}
