/*
 * Keeps one module's values in a private SharedPreferences file and turns each value into text on
 * write and back on read. Each operation switches to the injected IO coroutine context and writes
 * with commit, so callers suspend until the disk write ends and get its Boolean result. The read
 * conversion is picked from the requested KClass, so get must ask for the kind that put stored.
 * Unparseable numbers, booleans and JSON come back as null. String sets are the only values kept
 * in a non-string form.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Key-value storage backed by a SharedPreferences store.
 */
@SuppressLint("ApplySharedPref")
internal class SharedPreferencesStorage(
        private val appContext: Context,
        moduleName: String,
        @ModuleType("CORE_MODULE") private val logger: Logger,
        @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
        private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        private val gson: Gson
) {
    /**
     * The module name is part of the file name, so each module gets its own file, and two
     * instances with the same module name share one file.
     */
    private val linkedinAudienceNetworkKeyValueStoreSharedPreferences = "linkedinAudienceNetworkKeyValueStoreSharedPreferencesFor$moduleName"

    /**
     * Lazy, so the preferences file is first opened by whichever operation runs first, inside the
     * IO context.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        getMySharedPreferences()
    }

    private fun getMySharedPreferences(): SharedPreferences =
            appContext.getSharedPreferences(linkedinAudienceNetworkKeyValueStoreSharedPreferences, Context.MODE_PRIVATE)

    /**
     * commit writes synchronously and reports success, which is why the class suppresses the
     * ApplySharedPref lint.
     */
    suspend fun clearAll() = withContext(ioCoroutineContext) {
        return@withContext sharedPreferences.edit().clear().commit()
    }

    suspend fun contains(key: String) = withContext(ioCoroutineContext) {
        return@withContext sharedPreferences.contains(key)
    }

    suspend fun <T : Any> get(key: String, valueType: KClass<T>) = withContext(ioCoroutineContext) {
        // The cast to T? is unchecked, so it depends on every branch returning the type that
        // valueType names.
        return@withContext when (valueType) {
            String::class -> sharedPreferences.getString(key, null)
            // Booleans are stored as "true" or "false". Lowercasing with the ROOT locale lets
            // "TRUE" parse, and any other text, such as "yes", gives null.
            Boolean::class -> sharedPreferences.getString(key, null)?.toLowerCase(Locale.ROOT)?.toBooleanStrictOrNull()
            // All numbers share the text form, so a value written as the Long 42 reads back as the
            // Int 42, while "3.5" gives null here.
            Int::class -> sharedPreferences.getString(key, null)?.toIntOrNull()
            Long::class -> sharedPreferences.getString(key, null)?.toLongOrNull()
            Float::class -> sharedPreferences.getString(key, null)?.toFloatOrNull()
            JSONObject::class ->
                // JSONException thrown at runtime when parsing JSONObject from string if string cannot be parsed as valid JSONObject. Catch exception so we can warn
                // and return null if encounter this case.
                try {
                    sharedPreferences.getString(key, null)?.let { JSONObject(it) }
                } catch (e: JSONException) {
                    logger.warn("SharedPreferencesStorage", { "Unable to parse JSONObject for key: $key in $linkedinAudienceNetworkKeyValueStoreSharedPreferences" }, e)
                    null
                }
            // Reverses the Base64.DEFAULT encoding used in put.
            ByteArray::class -> sharedPreferences.getString(key, null)?.let { Base64.decode(it, Base64.DEFAULT) }
            // The stored text is turned into UTF-8 bytes, matching how put reads a stream as UTF-8
            // text.
            InputStream::class -> sharedPreferences.getString(key, null)?.let { ByteArrayInputStream(it.toByteArray()) }
            else -> {
                logger.warn("SharedPreferencesStorage", { "Unsupported value type: $valueType for key: $key" })
                null
            }
        } as T?
    }

    suspend fun <T : DataModel> getDataModel(key: String, valueType: KClass<T>): T? {
        return withContext(ioCoroutineContext) {
            // Reads the JSON written by put's DataModel branch, and Gson maps it onto the
            // requested class.
            sharedPreferences.getString(key, null)?.let { gson.fromJson(it, valueType.java) }
        }
    }

    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<String>? =
            withContext(ioCoroutineContext) {
                var returnSet: Set<String>? = null
                when (elementClass) {
                    String::class -> {
                        val set = sharedPreferences.getStringSet(key, null)
                        // The check leaves returnSet null when the key is absent.
                        if (set is Set<String>) {
                            returnSet = set
                        }
                    }
                    else -> {
                        logger.warn("SharedPreferencesStorage", { "Only String sets are supported, key: $key" })
                    }
                }
                return@withContext returnSet
            }

    suspend fun <T : Any> put(key: String, value: T) =
            withContext(ioCoroutineContext) {
                return@withContext when (value) {
                    is String -> sharedPreferences.edit().putString(key, value).commit()
                    is Boolean -> sharedPreferences.edit().putString(key, value.toString()).commit()
                    is Int -> sharedPreferences.edit().putString(key, value.toString()).commit()
                    is Long -> sharedPreferences.edit().putString(key, value.toString()).commit()
                    is Float -> sharedPreferences.edit().putString(key, value.toString()).commit()
                    is JSONObject -> sharedPreferences.edit().putString(key, value.toString()).commit()
                    is ByteArray -> sharedPreferences.edit().putString(key, Base64.encodeToString(value, Base64.DEFAULT)).commit()
                    is InputStream -> {
                            // The stream is rewound to its mark before reading, so it must support
                            // reset. ByteArrayInputStream does; a stream without mark support
                            // throws IOException here.
                            value.reset()
                            // use closes the stream after reading, so the caller cannot reuse it.
                            val text = value.bufferedReader().use { it.readText() }
                            sharedPreferences.edit().putString(key, text).commit()
                        }
                    is DataModel -> {
                        val json = gson.toJson(value)
                        sharedPreferences.edit().putString(key, json).commit()
                    }
                    is Collection<*> -> {
                        // Collections are stored as a JSON array string.
                        val json = gson.toJson(value)
                        sharedPreferences.edit().putString(key, json).commit()
                    }
                    else -> {
                        // Unsupported types write nothing and return false.
                        logger.debug("SharedPreferencesStorage", { "Unsupported value type: ${value::class.simpleName} for key: $key" })
                        return@withContext false
                    }
                }
            }

    suspend fun <T : Any> putSet(key: String, value: Set<T>, elementClass: KClass<*>): Boolean =
            withContext(ioCoroutineContext) {
                return@withContext when (elementClass) {
                    String::class -> {
                        // Elements are stored as their toString text, so elements with the same
                        // text collapse into one entry.
                        sharedPreferences.edit().putStringSet(key, value.map { it.toString() }.toSet()).commit()
                    }
                    else -> {
                        logger.debug("SharedPreferencesStorage", { "Unsupported set element type, value: $value" })
                        false
                    }
                }
            }

    suspend fun remove(key: String) = withContext(ioCoroutineContext) {
        if (sharedPreferences.contains(key)) { // if key is not present, there is nothing to remove, so return true
            return@withContext sharedPreferences.edit().remove(key).commit()
        }
        return@withContext true
    }
}
