// Stand-in for firebase-firestore (com.google.firebase.firestore), which no registry here serves:
// documents held in memory for the run and written as the service writes them: set replaces a
// document, set with SetOptions.merge() merges nested maps (an empty map replaces), with
// SetOptions.mergeFields() replaces only the named fields, update replaces
// the named fields of an existing document, integers are stored as Long and
// FieldValue.serverTimestamp() as a com.google.firebase.Timestamp. Tasks are the served
// play-services-tasks.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp

class FirebaseFirestore private constructor() {
    /** Document fields by path ("users/{uid}"). */
    private val docs = HashMap<String, Map<String, Any?>>()
    private var started = false

    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()
        set(value) = synchronized(docs) {
            check(!started || value == field) {
                "FirebaseFirestore has already been started and its settings can no longer be changed."
            }
            field = value
        }

    fun collection(collectionPath: String): CollectionReference {
        synchronized(docs) { started = true }
        return CollectionReference(this, collectionPath)
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(docs) { docs[path] }

    /** Stores what [write] makes of the current fields (null when absent); stored maps are never changed after. */
    internal fun write(path: String, write: (Map<String, Any?>?) -> Map<String, Any?>): Task<Void?> =
        try {
            synchronized(docs) { docs[path] = write(docs[path]) }
            Tasks.forResult(null)
        } catch (e: FirebaseFirestoreException) {
            Tasks.forException(e)
        }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic fun getInstance(): FirebaseFirestore = shared
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    fun document(documentPath: String): DocumentReference = DocumentReference(db, "$path/$documentPath")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    fun get(source: Source): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(db.read(path)))

    fun set(data: Any): Task<Void?> = db.write(path) { fieldsOf(data) }

    fun set(data: Any, options: SetOptions): Task<Void?> =
        db.write(path) { old ->
            val fields = fieldsOf(data)
            when {
                options.fields != null -> old.orEmpty() + fields.filterKeys { it in options.fields }
                options.merge -> mergeMaps(old.orEmpty(), fields)
                else -> fields
            }
        }

    fun update(data: Map<String, Any?>): Task<Void?> = db.write(path) { old ->
        if (old == null) throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path")
        old + fieldsOf(data)
    }
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    /** A dotted field path reads inside nested maps. */
    fun get(field: String): Any? =
        field.split('.').fold(data as Any?) { value, part -> (value as? Map<*, *>)?.get(part) }

    fun contains(field: String): Boolean {
        val parent = field.substringBeforeLast('.', "")
        val map = (if (parent.isEmpty()) data else get(parent)) as? Map<*, *> ?: return false
        return map.containsKey(field.substringAfterLast('.'))
    }

    fun getString(field: String): String? = get(field) as String?

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?
}

enum class Source { DEFAULT, SERVER, CACHE }

class SetOptions private constructor(internal val merge: Boolean, internal val fields: List<String>? = null) {
    companion object {
        @JvmStatic fun merge(): SetOptions = SetOptions(true)

        /** Only the named top-level fields are written, each replaced whole. */
        @JvmStatic fun mergeFields(vararg fields: String): SetOptions = SetOptions(true, fields.toList())
    }
}

abstract class FieldValue internal constructor() {
    private object ServerTimestamp : FieldValue()

    companion object {
        @JvmStatic fun serverTimestamp(): FieldValue = ServerTimestamp
    }

    internal fun resolve(): Any = Timestamp.now()
}

class FirebaseFirestoreException(message: String) : FirebaseException(message)

interface LocalCacheSettings

data class PersistentCacheSettings(val sizeBytes: Long) : LocalCacheSettings {
    class Builder internal constructor() {
        fun build(): PersistentCacheSettings = PersistentCacheSettings(100L * 1024 * 1024)
    }

    companion object {
        @JvmStatic fun newBuilder(): Builder = Builder()
    }
}

data class FirebaseFirestoreSettings(val cacheSettings: LocalCacheSettings?) {
    class Builder {
        private var cacheSettings: LocalCacheSettings? = null

        fun setLocalCacheSettings(settings: LocalCacheSettings): Builder = apply { cacheSettings = settings }
        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings(cacheSettings)
    }
}

/** The fields a write stores: a copy of [data] with values as the service keeps them. */
private fun fieldsOf(data: Any): Map<String, Any?> {
    require(data is Map<*, *>) { "Only maps are written here" }
    @Suppress("UNCHECKED_CAST")
    return storedValue(data) as Map<String, Any?>
}

private fun storedValue(value: Any?): Any? = when (value) {
    is Map<*, *> -> LinkedHashMap<String, Any?>().apply { value.forEach { (k, v) -> put(k.toString(), storedValue(v)) } }
    is List<*> -> value.map(::storedValue)
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is FieldValue -> value.resolve()
    else -> value
}

/** Nested maps merge key by key; any other value, an empty map included, replaces. */
private fun mergeMaps(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> {
    val out = LinkedHashMap(old)
    new.forEach { (k, v) ->
        val prev = out[k]
        out[k] = if (v is Map<*, *> && v.isNotEmpty() && prev is Map<*, *>) {
            @Suppress("UNCHECKED_CAST")
            mergeMaps(prev as Map<String, Any?>, v as Map<String, Any?>)
        } else {
            v
        }
    }
    return out
}
