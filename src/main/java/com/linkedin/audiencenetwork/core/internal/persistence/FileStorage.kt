/*
 * Keeps values for one module as files in a directory named after the module inside the app's
 * files directory, and does all disk work on the injected IO coroutine context. put creates the
 * directory through initializeAll if needed, then putInFile picks a file extension from the
 * value's runtime type and writes the bytes. get rebuilds the same file name from a requested
 * class and converts the bytes back. contains and remove instead match files by name with the
 * extension stripped, and clearAll deletes the whole directory, which the next put recreates.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass

class FileStorage(
    private val appContext: Context,
    private val moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler
) {
    /**
     * Resolved once at construction; nothing is created on disk until initializeAll runs.
     */
    private val moduleDirectory = File(appContext.filesDir, moduleName)

    /**
     * Must give the same name that get derives from the class, so a value is found only when read
     * back as a type sharing its extension: a JSONObject under "cfg" becomes cfg.json, while a
     * String or ByteArray under "cfg" both become cfg.txt and can be read back as either; other
     * types get no extension.
     */
    private fun <T> getFileNameWithExtension(key: String, value: T) =
        when (value) {
            is JSONObject -> "${key}.json"
            is String, is ByteArray -> "${key}.txt"
            is InputStream -> "${key}.txt"
            else -> key
        }

    // Finds the first file whose name, without its extension, equals the given name
    private fun getFileFromFileName(fileName: String): File? {
        // Strips only the extension, at the last dot, so a key such as "a.b" matches "a.b.txt".
        val files = moduleDirectory.listFiles { _, name ->
            val dotIndex = name.lastIndexOf('.')
            (if (dotIndex >= 0) name.substring(0, dotIndex) else name) == fileName
        }
        // listFiles yields null when the directory is missing or unreadable; when cfg.json and
        // cfg.txt both exist, which one comes first depends on listFiles order.
        return if (files.isNullOrEmpty()) null else files[0]
    }

    private suspend fun <T> putInFile(key: String, value: T): Boolean =
        withContext(ioCoroutineContext) {
            val filename = getFileNameWithExtension(key, value)
            val file = File(moduleDirectory, filename)

            val fileOutputStream: FileOutputStream = try {
                // Opening creates the file or truncates an existing one, so each put replaces the
                // old content.
                FileOutputStream(file)
            } catch (e: Exception) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug("FileStorage", throwable = e)
                logger.error("FileStorage", { "Unable to open output stream for key: $key, file: $filename" }, e)
                return@withContext false
            }

            return@withContext try {
                fileOutputStream.use { outputStream ->
                    when (value) {
                        is InputStream -> {
                            // use closes the caller's stream after copying; reset rewinds to the
                            // stream's mark before copying, and a stream that cannot reset throws,
                            // which the outer catch turns into false.
                            value.use { inputStream ->
                                inputStream.reset()
                                val bytesCopied = inputStream.copyTo(outputStream)
                                // An empty stream returns false even though the truncated, empty
                                // file remains.
                                bytesCopied > 0
                            }
                        }
                        else -> {
                            // Unsupported types return false without writing, but the file opened
                            // above is already created, with no extension.
                            val byteArrayToBeWritten = when (value) {
                                is String -> value.toByteArray()
                                is JSONObject -> value.toString().toByteArray()
                                is ByteArray -> value
                                else -> null
                            } ?: return@use false
                            // toByteArray encodes as UTF-8, matching the UTF-8 decoding of
                            // String(fileBytes) in get.
                            outputStream.write(byteArrayToBeWritten)
                            true
                        }
                    }
                }
            } catch (e: Exception) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug("FileStorage", throwable = e)
                logger.error("FileStorage", { "Unable to write value for key: $key, file: $filename" }, e)
                false
            }
        }

    suspend fun clearAll(): Boolean {
        return withContext(ioCoroutineContext) {
            // Removes the module directory itself, not just its files.
            moduleDirectory.deleteRecursively()
        }
    }

    suspend fun contains(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            val file = getFileFromFileName(key)
            return@withContext file != null && file.exists()
        }
    }

    suspend fun <T> get(key: String, valueType: KClass<*>): T? =
        withContext(ioCoroutineContext) {
            // The file read depends only on valueType, not on T; the casts below are unchecked, so
            // a T that differs from valueType fails only where the caller uses the result.
            val filename = when (valueType) {
                JSONObject::class -> "$key.json"
                String::class, InputStream::class -> "$key.txt"
                ByteArray::class -> "$key.txt"
                else -> key
            }
            val file = File(moduleDirectory, filename)
            val fileInputStream: FileInputStream = try {
                FileInputStream(file)
            } catch (e: Exception) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    "FileStorage",
                    { "Unable to open input stream for key: $key" },
                    e
                )
                // A missing key also ends here: the open failure is reported through the handler,
                // not the logger, and null is returned.
                return@withContext null
            }
            return@withContext try {
                // Read once as bytes: ByteArray and InputStream come back byte for byte as written.
                val fileBytes = fileInputStream.use { input -> input.readBytes() }

                // Any class other than the four listed still reads the whole file and then yields
                // null.
                when (valueType) {
                    String::class -> String(fileBytes) as T
                    JSONObject::class -> JSONObject(String(fileBytes)) as T
                    ByteArray::class -> fileBytes as T
                    InputStream::class -> ByteArrayInputStream(fileBytes) as T
                    else -> null
                }
            } catch (e: Exception) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    "FileStorage",
                    { "Unable to read value for key: $key" },
                    e
                )
                null
            }
        }

    suspend fun initializeAll(): Boolean {
        return withContext(ioCoroutineContext) {
            if (!moduleDirectory.exists()) {
                // mkdirs also creates missing parents; an existing directory skips creation and
                // counts as success.
                val createdModuleDirectory = moduleDirectory.mkdirs()
                if (!createdModuleDirectory) {
                    logger.error("FileStorage", { "Unable to create module directory" }, null)
                    return@withContext false
                }
            }
            return@withContext true
        }
    }

    suspend fun <T> put(key: String, value: T): Boolean {
        return withContext(ioCoroutineContext) {
            // Checking the directory on every put lets writes succeed again after clearAll.
            if (!initializeAll()) {
                logger.error("FileStorage", { "Unable to store value for key: $key, module directory unavailable" }, null)
                return@withContext false
            }
            return@withContext putInFile(key, value)
        }
    }

    suspend fun remove(fileName: String): Boolean {
        return withContext(ioCoroutineContext) {
            val fileForName: File? = getFileFromFileName(fileName)
            if (fileForName != null) {
                // Only the first match is deleted, so a key stored under both extensions keeps its
                // other file.
                return@withContext fileForName.delete()
            }
            else {
                logger.error("FileStorage", { "No file found to remove for name: $fileName" }, null)
                // A missing file counts as removed: only a failed delete returns false.
                return@withContext true
            }
        }
    }
}
