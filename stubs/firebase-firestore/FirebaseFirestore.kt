/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), a server that no registry
 * serves: one in-memory database for this process, with only the members the app calls.
 * - Documents are kept by path ("users/u1", "users/u1/rounds/r1"); a collection is the documents
 *   whose parent path it is, read in document-id order unless a query orders them.
 * - Values come back as the real SDK hands them: Int/Short/Byte as Long, Float as Double, nested
 *   lists and maps likewise; FieldValue.serverTimestamp() becomes the write's Timestamp.
 * - The one security rule the app relies on: a write to /friendCodes/{code} whose document holds
 *   another user's "userId" than the signed-in user's (Firebase Auth stand-in) fails with
 *   PERMISSION_DENIED.
 * - Tasks come back already complete, so await() returns at once; their success and failure
 *   listeners run on the main thread (play-services-tasks). Snapshot listeners are posted to the
 *   main looper: the current documents at once, then again after each change in that collection.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {
    private var documents = HashMap<String, Map<String, Any?>>()
    private val listeners = CopyOnWriteArrayList<SnapshotListener>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun batch() = WriteBatch(this)

    internal fun read(ref: DocumentReference): DocumentSnapshot =
        DocumentSnapshot(ref, synchronized(this) { documents[ref.path] })

    internal fun run(query: Query): QuerySnapshot {
        val inCollection = synchronized(this) {
            documents.filterKeys { it.substringBeforeLast('/') == query.path }.toSortedMap()
        }
        var found = inCollection.entries.filter { (_, data) ->
            query.filters.all { (field, value) -> data.containsKey(field) && data[field] == value }
        }
        for ((field, direction) in query.orders.reversed()) {
            // The server leaves out documents that lack an ordering field.
            found = found.filter { it.value.containsKey(field) }
            val byField = Comparator<Map.Entry<String, Map<String, Any?>>> { a, b ->
                compareFieldValues(a.value[field], b.value[field])
            }
            found = found.sortedWith(if (direction == Query.Direction.DESCENDING) byField.reversed() else byField)
        }
        query.limit?.let { found = found.take(it.toInt()) }
        return QuerySnapshot(found.map { (path, data) -> DocumentSnapshot(DocumentReference(this, path), data) })
    }

    /** Applies all writes, or none when one is refused; returns the refusal. */
    internal fun write(writes: List<Write>): FirebaseFirestoreException? {
        val now = Timestamp.now()
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        synchronized(this) {
            val next = HashMap(documents)
            for (w in writes) {
                val existing = next[w.path]
                if (w.path.startsWith("friendCodes/") && existing != null && existing["userId"] != uid) {
                    return FirebaseFirestoreException(
                        "PERMISSION_DENIED: Missing or insufficient permissions.",
                        FirebaseFirestoreException.Code.PERMISSION_DENIED
                    )
                }
                when (w.kind) {
                    Write.Kind.SET -> next[w.path] = normalize(w.data, now)
                    Write.Kind.UPDATE -> next[w.path] = (existing ?: return FirebaseFirestoreException(
                        "NOT_FOUND: No document to update: ${w.path}",
                        FirebaseFirestoreException.Code.NOT_FOUND
                    )) + normalize(w.data, now)
                    Write.Kind.DELETE -> next.remove(w.path)
                }
            }
            documents = next
        }
        val changed = writes.map { it.path.substringBeforeLast('/') }.toSet()
        listeners.filter { it.query.path in changed }.forEach { it.deliver() }
        return null
    }

    internal fun listen(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration =
        SnapshotListener(query, listener).also { listeners += it; it.deliver() }

    private inner class SnapshotListener(
        val query: Query,
        val listener: EventListener<QuerySnapshot>
    ) : ListenerRegistration {
        @Volatile private var active = true

        fun deliver() {
            val snapshot = run(query)
            Handler(Looper.getMainLooper()).post { if (active) listener.onEvent(snapshot, null) }
        }

        override fun remove() {
            active = false
            listeners.remove(this)
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

@Suppress("UNCHECKED_CAST")
private fun normalize(data: Map<String, Any?>, now: Timestamp) =
    normalizeValue(data, now) as Map<String, Any?>

private fun normalizeValue(value: Any?, now: Timestamp): Any? = when (value) {
    null, is String, is Boolean, is Long, is Double, is Timestamp -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is FieldValue -> now
    is Map<*, *> -> value.entries.associate { (k, v) -> k as String to normalizeValue(v, now) }
    is List<*> -> value.map { normalizeValue(it, now) }
    else -> throw IllegalArgumentException("Unsupported type: ${value.javaClass.name}")
}

/** Firestore's order across types: null, booleans, numbers, timestamps, strings. */
private fun compareFieldValues(a: Any?, b: Any?): Int {
    fun rank(v: Any?) = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        else -> 5
    }
    val byType = rank(a).compareTo(rank(b))
    if (byType != 0) return byType
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        else -> 0
    }
}

internal class Write(val path: String, val kind: Kind, val data: Map<String, Any?> = emptyMap()) {
    enum class Kind { SET, UPDATE, DELETE }
}

private fun FirebaseFirestoreException?.toTask(): Task<Void> =
    if (this == null) Tasks.forResult(null) else Tasks.forException(this)

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    internal val filters: List<Pair<String, Any?>> = emptyList(),
    internal val orders: List<Pair<String, Direction>> = emptyList(),
    internal val limit: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) =
        Query(firestore, path, filters + (field to normalizeValue(value, Timestamp.now())), orders, limit)

    fun orderBy(field: String, direction: Direction) =
        Query(firestore, path, filters, orders + (field to direction), limit)

    fun limit(limit: Long) = Query(firestore, path, filters, orders, limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(firestore.run(this))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen(this, listener)
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {
    val id: String get() = path.substringAfterLast('/')

    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")

    /** A new document under an id made here, as the server's auto-ids are. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val id = (1..20).map { AUTO_ID_CHARS.random() }.joinToString("")
        val ref = document(id)
        val refused = firestore.write(listOf(Write(ref.path, Write.Kind.SET, data)))
        return if (refused == null) Tasks.forResult(ref) else Tasks.forException(refused)
    }

    private companion object {
        const val AUTO_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.read(this))

    fun set(data: Map<String, Any?>): Task<Void> =
        firestore.write(listOf(Write(path, Write.Kind.SET, data))).toTask()

    fun update(data: Map<String, Any?>): Task<Void> =
        firestore.write(listOf(Write(path, Write.Kind.UPDATE, data))).toTask()

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun delete(): Task<Void> = firestore.write(listOf(Write(path, Write.Kind.DELETE))).toTask()
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()

    fun set(ref: DocumentReference, data: Map<String, Any?>) =
        apply { writes += Write(ref.path, Write.Kind.SET, data) }

    fun delete(ref: DocumentReference) = apply { writes += Write(ref.path, Write.Kind.DELETE) }

    fun commit(): Task<Void> = firestore.write(writes.toList()).toTask()
}

class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    /** The document's fields, or null when it does not exist. */
    val data: Map<String, Any?>?
) {
    val id: String get() = reference.id

    fun exists() = data != null

    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String) = get(field) as String?

    fun getDouble(field: String) = (get(field) as Number?)?.toDouble()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, PERMISSION_DENIED }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}
