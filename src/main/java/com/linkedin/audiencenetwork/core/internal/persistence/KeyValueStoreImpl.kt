/*
 * Stores typed values under string keys, putting each value in either shared-preferences storage
 * or file storage and recording in a directory which of the two holds each key. A write first
 * removes any earlier value for the key, then writes to the chosen store, then records that store
 * in the directory, undoing the write if the directory update fails. Reads, contains checks and
 * removals look up the directory first and go to the store it names; a key with no directory entry
 * reads as null or false. Only JSON objects, byte arrays and streams can reach file storage, and
 * only when they are large, while every other type always goes to shared preferences. All work
 * runs on the IO coroutine context, and file storage initialization is launched from the
 * constructor under the supplied mutex.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass

/**
 * An implementation of [KeyValueStore]. This class uses one or more stores
 * to keep key-value pairs persistent and allows to easily get and save
 * the values using the type specific getters and setters.
 *
 * The manipulation of the data saved using the stores (either the
 * reading, writing, or removal) is done on the IO coroutine context.
 *
 * @param appContext An application context used to get the [SharedPreferences]
 * and setup the storages that require it.
 * @param moduleName the name of the module which this file is part of.
 * @param logger The logger instance to log errors
 * @param mutex Mutex held while the stores are being initialized
 * @param ioCoroutineContext the context on which to execute read, write and
 * delete operations in the key value store
 * @param liUncaughtExceptionHandler the [LiUncaughtExceptionHandler] with which to handle
 * uncaught exceptions
 * @param gson the [Gson] instance to use to serialize and deserialize objects
 */
class KeyValueStoreImpl(
    appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val mutex: Mutex,
    gson: Gson
) : KeyValueStore {
    /**
     * Holds only the values that dataIsLarge judges large, and is initialized asynchronously from
     * the init block below.
     */
    @VisibleForTesting
    internal val fileStorage = FileStorage(
        appContext,
        moduleName,
        logger,
        ioCoroutineContext,
        liUncaughtExceptionHandler
    )

    /**
     * Holds every scalar, string, set and data model, plus JSON objects, byte arrays and streams
     * that are below the size limit.
     */
    @VisibleForTesting
    internal val sharedPreferencesStorage = SharedPreferencesStorage(
        appContext,
        moduleName,
        logger,
        ioCoroutineContext,
        liUncaughtExceptionHandler,
        gson
    )
    /**
     * Maps each key to the DataStorageType that holds it, and decides every read, contains and
     * remove in this class, so a value sitting in a store without a directory entry cannot be
     * reached through this class.
     */
    private val directorySharedPreferences = DirectorySharedPreferences(
        appContext,
        ioCoroutineContext
    )

    /**
     * The launch returns at once, so the constructor finishes before initializeAll has run; only
     * this block takes the mutex in this class, so code that needs initialization finished must
     * wait on the same mutex.
     */
    init {
        CoroutineScope(ioCoroutineContext).launch {
            mutex.withLock {
                initializeStores()
            }
        }
    }

    /**
     * Integer division makes the cutoff two megabytes, not one: 1,572,864 bytes gives 1,572,864 /
     * 1,048,576 = 1, which is not greater than 1, so the data stays small, while 2,097,152 bytes
     * gives 2 and counts as large; any other type measures as one byte and is never large, and an
     * InputStream is read to the end and closed.
     */
    private fun <T> dataIsLarge(data: T) =
        when (data) {
            is JSONObject -> data.toString().toByteArray()
            is ByteArray -> data
            is InputStream -> data.use { it.readBytes() }
            else -> byteArrayOf(0)
        }.size / BytesInMb > 1

    /**
     * Strings go to shared preferences whatever their length; only the JSON, byte array and stream
     * overloads check the size.
     */
    override suspend fun put(key: String, value: String) = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    /**
     * The directory entry is removed before the stored value, and the result is false if the key
     * has no entry or the directory removal fails, in which case the stored value is left
     * untouched.
     */
    override suspend fun remove(key: String) = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let { dataStorageType ->
            if (directorySharedPreferences.containsInDirectory(key)) {
                if (directorySharedPreferences.removeFromDirectory(key)) {
                    remove(key, dataStorageType)
                } else {
                    false
                }
            } else {
                false
            }
        } ?: false
    }

    /**
     * Deletes from the backing store only and leaves the directory alone; the public remove calls
     * it after dropping the entry, and storeInDirectory calls it to undo a write.
     */
    private suspend fun remove(key: String, storage: DataStorageType) =
        withContext(ioCoroutineContext) {
            when (storage) {
                DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.remove(key)
                DataStorageType.FILE -> fileStorage.remove(key)
            }
        }

    override suspend fun put(key: String, value: Boolean) = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Int) = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Long) = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Float) = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun <T : Any> put(key: String, value: Set<T>, elementClass: KClass<T>) =
        withContext(ioCoroutineContext) {
            putSetInSharedPreferencesStorage(key, value, elementClass)
        }

    /**
     * The size is measured on the JSON text encoded as bytes, so a JSON object of two megabytes or
     * more goes to a file.
     */
    override suspend fun put(key: String, data: JSONObject) = withContext(ioCoroutineContext) {
        if (!dataIsLarge(data)) {
            putInSharedPreferencesStorage(key, data)
        } else {
            putInFile(key, data)
        }
    }

    /**
     * The check here is the reverse of the JSON overload, but both send large data to a file and
     * small data to shared preferences.
     */
    override suspend fun put(key: String, data: ByteArray) = withContext(ioCoroutineContext) {
        if (dataIsLarge(data)) {
            putInFile(key, data)
        } else {
            putInSharedPreferencesStorage(key, data)
        }
    }

    override suspend fun put(key: String, stream: InputStream) = withContext(ioCoroutineContext) {
        // Read the stream once so that the size check does not consume the data to be stored
        val bytes = stream.use { it.readBytes() }
        // A fresh stream over the buffered bytes is stored, because the caller's stream was
        // already read and closed above.
        val data: InputStream = bytes.inputStream()
        if (!dataIsLarge(bytes)) {
            putInSharedPreferencesStorage(key, data)
        } else {
            putInFile(key, data)
        }
    }

    /**
     * Data models always go to shared preferences, which matches getDataModel returning null for a
     * FILE entry.
     */
    override suspend fun put(key: String, model: DataModel) = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, model)
    }

    /**
     * Only file storage is initialized here; shared preferences storage and the directory are used
     * without a separate setup step.
     */
    private suspend fun initializeStores() = withContext(ioCoroutineContext) {
        fileStorage.initializeAll()
    }

    private suspend fun <T> putInFile(key: String, data: T): Boolean {
        return withContext(ioCoroutineContext) {
            // Removing first clears an earlier value for the key, including one held in the other
            // store, so a value moving between stores leaves no stale copy; a missing key makes
            // this a no-op that returns false, and the result is ignored.
            remove(key)
            if (fileStorage.put(key, data)) {
                storeInDirectory(key, DataStorageType.FILE)
            } else {
                false
            }
        }
    }

    private suspend fun <T : Any> putInSharedPreferencesStorage(key: String, value: T) =
        withContext(ioCoroutineContext) {
            // Same order as putInFile: clear the old value, write, then record the store in the
            // directory.
            remove(key)
            if (sharedPreferencesStorage.put(key, value)) {
                storeInDirectory(key, DataStorageType.SHARED_PREFERENCES)
            } else {
                false
            }
        }

    private suspend fun <T : Any> putSetInSharedPreferencesStorage(
        key: String,
        value: Set<T>,
        elementClass: KClass<T>
    ) = withContext(ioCoroutineContext) {
        remove(key)
        // Sets need their element class so the storage can write and later read them back with the
        // right element type.
        if (sharedPreferencesStorage.putSet(key, value, elementClass)) {
            storeInDirectory(key, DataStorageType.SHARED_PREFERENCES)
        } else {
            false
        }
    }

    /**
     * A value must not stay stored without a directory entry. If the directory write fails, the
     * value just written is removed again, and this returns false.
     */
    private suspend fun storeInDirectory(key: String, dataStorageType: DataStorageType) =
        withContext(ioCoroutineContext) {
            if (directorySharedPreferences.storeInDirectory(key, dataStorageType)) {
                true
            } else {
                remove(key, dataStorageType)
                false
            }
        }

    /**
     * Files are cleared only after shared preferences are cleared successfully; this method makes
     * no call on the directory.
     */
    override suspend fun clear() = withContext(ioCoroutineContext) {
        if (sharedPreferencesStorage.clearAll()) {
            fileStorage.clearAll()
        } else {
            false
        }
    }

    /**
     * True only when the directory has an entry for the key and the store it names also reports
     * the key as present.
     */
    override suspend fun contains(key: String) =
        withContext(ioCoroutineContext) {
            getStorageInformation(key)?.let { storage ->
                when (storage) {
                    DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.contains(key)
                    DataStorageType.FILE -> fileStorage.contains(key)
                }
            } ?: false
        }

    private suspend fun <T : Any> getFromSharedPreferencesStorage(key: String, valueType: KClass<T>) =
        withContext(ioCoroutineContext) {
            sharedPreferencesStorage.get(key, valueType)
        }

    private suspend fun <T : Any> getSetFromSharedPreferencesStorage(key: String, elementClass: KClass<T>) =
        withContext(ioCoroutineContext) {
            sharedPreferencesStorage.getSet(key, elementClass)
        }

    private suspend fun getStorageInformation(key: String) =
        withContext(ioCoroutineContext) { directorySharedPreferences.getFromDirectory(key) }

    /**
     * A FILE entry yields null because this class never writes booleans to file storage; the same
     * holds for the float, int, long, set and string getters below.
     */
    override suspend fun getBoolean(key: String) = withContext(ioCoroutineContext) {
            getStorageInformation(key)?.let { storage ->
                when (storage) {
                    DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Boolean::class)
                    DataStorageType.FILE -> null
                }
            }
    }

    /**
     * Byte arrays can live in either store, depending on the size measured when they were written.
     */
    override suspend fun getByteArray(key: String) = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let { storage ->
            when (storage) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(
                    key,
                    ByteArray::class
                )
                DataStorageType.FILE -> fileStorage.get(key, ByteArray::class)
            }
        }
    }

    override suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>) =
        withContext(ioCoroutineContext) {
            getStorageInformation(key)?.let { storage ->
                when (storage) {
                    DataStorageType.SHARED_PREFERENCES ->
                        sharedPreferencesStorage.getDataModel(key, modelClass)
                    else -> null
                }
            }
        }

    override suspend fun getFloat(key: String) = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let { storage ->
            when (storage) {
                DataStorageType.SHARED_PREFERENCES ->
                    getFromSharedPreferencesStorage(key, Float::class)
                else -> null
            }
        }
    }

    /**
     * A stream read from either store comes back as a new InputStream that the caller must close.
     */
    override suspend fun getInputStream(key: String) = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let { storage ->
            when (storage) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(
                    key,
                    InputStream::class
                )
                DataStorageType.FILE -> fileStorage.get(key, InputStream::class)
            }
        }
    }

    override suspend fun getInt(key: String) = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let { storage ->
            when (storage) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Int::class)
                else -> null
            }
        }
    }

    /**
     * A JSON object written below the size limit is read back from shared preferences, and a
     * larger one from its file.
     */
    override suspend fun getJSONObject(key: String) = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let { storage ->
            when (storage) {
                DataStorageType.SHARED_PREFERENCES ->
                    getFromSharedPreferencesStorage(key, JSONObject::class)
                DataStorageType.FILE -> fileStorage.get(key, JSONObject::class)
            }
        }
    }

    override suspend fun getLong(key: String) = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let { storage ->
            when (storage) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Long::class)
                else -> null
            }
        }
    }

    /**
     * The element class must match the one used when the set was written, or the storage cannot
     * rebuild the elements.
     */
    override suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>) =
        withContext(ioCoroutineContext) {
            getStorageInformation(key)?.let { storage ->
                when (storage) {
                    DataStorageType.SHARED_PREFERENCES ->
                        getSetFromSharedPreferencesStorage(key, elementClass)
                    else -> null
                }
            }
        }

    override suspend fun getString(key: String) = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let { storage ->
            when (storage) {
                DataStorageType.SHARED_PREFERENCES ->
                    getFromSharedPreferencesStorage(key, String::class)
                else -> null
            }
        }
    }

    companion object {
        /** The number of bytes in one megabyte */
        private const val BytesInMb = 1024 * 1024
    }
}
