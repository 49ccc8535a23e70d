// Stand-in for Cloud Firestore (com.google.firebase.firestore): documents and subcollections kept in memory by path.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import com.google.firebase.act
import com.google.firebase.remote
import java.util.Date
import java.util.TreeMap

internal object Store {
    val docs = TreeMap<String, MutableMap<String, Any?>>() // document path -> fields

    /**
     * Empty segments, such as those from a doubled slash, are dropped here, whereas the library
     * rejects a path that contains //.
     */
    fun path(p: String) = p.split('/').filter { it.isNotEmpty() }.joinToString("/")
    fun children(collection: String) = docs.filterKeys { it.startsWith("$collection/") && it.indexOf('/', collection.length + 1) < 0 }
    @Suppress("UNCHECKED_CAST")
    fun set(path: String, fields: Map<String, Any?>) { docs[path] = value(fields) as MutableMap<String, Any?> }
    /**
     * Keys are stored literally by putAll, whereas the library's update reads a dotted key as a
     * path into nested maps.
     */
    @Suppress("UNCHECKED_CAST")
    fun merge(path: String, fields: Map<String, Any?>) =
        (docs[path] ?: throw FirebaseException("NOT_FOUND: No document to update: $path")).putAll(value(fields) as Map<String, Any?>)

    /** Stored form of a value (a deep copy): integers as Long, decimals as Double, maps and lists copied. */
    fun value(v: Any?): Any? = when (v) {
        // Only the listed types are stored and any other object throws here, whereas the library
        // also maps custom objects through their properties.
        null, is String, is Boolean, is Long, is Double, is GeoPoint, is Timestamp -> v
        is Int, is Short, is Byte -> (v as Number).toLong()
        is Float -> v.toDouble()
        is Date -> Timestamp(v)
        is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to value(it.value) }
        is Iterable<*> -> v.mapTo(ArrayList()) { value(it) }
        is Array<*> -> v.mapTo(ArrayList()) { value(it) }
        else -> throw IllegalArgumentException("Unsupported type: ${v.javaClass.name}")
    }
}

data class GeoPoint(val latitude: Double, val longitude: Double) {
    override fun toString() = "GeoPoint { latitude=$latitude, longitude=$longitude }"
}

class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String) = CollectionReference(Store.path(collectionPath))

    companion object {
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance() = instance
    }
}

open class Query internal constructor(internal val path: String, private val filters: List<Pair<String, Any?>>) {
    init { require(path.isNotEmpty() && path.split('/').size % 2 == 1) { "Invalid collection reference: $path" } }

    fun whereEqualTo(field: String, value: Any?) = Query(path, filters + (field to Store.value(value)))
    fun get(): Task<QuerySnapshot> = remote {
        QuerySnapshot(Store.children(path).filterValues { d -> filters.all { (f, v) -> d.containsKey(f) && d[f] == v } }
            .map { (p, d) -> QueryDocumentSnapshot(p.substringAfterLast('/'), d) })
    }
}

class CollectionReference internal constructor(path: String) : Query(path, emptyList()) {
    val id: String get() = path.substringAfterLast('/')
    fun document(documentPath: String) = DocumentReference(Store.path("$path/$documentPath"))
}

class DocumentReference internal constructor(internal val path: String) {
    init { require(path.split('/').size % 2 == 0) { "Invalid document reference: $path" } }

    val id: String get() = path.substringAfterLast('/')
    fun collection(collectionPath: String) = CollectionReference(Store.path("$path/$collectionPath"))
    fun get(): Task<DocumentSnapshot> = remote { DocumentSnapshot(id, Store.docs[path]) }
    /** Fails when the document does not exist. */
    fun update(data: Map<String, Any>): Task<Void> = act { Store.merge(path, data) }
}

/**
 * get, getString and contains match a field name literally, whereas the library reads a dotted
 * name as a path into nested maps.
 */
@Suppress("UNCHECKED_CAST")
open class DocumentSnapshot internal constructor(val id: String, fields: Map<String, Any?>?) {
    private val fields = Store.value(fields) as Map<String, Any?>?

    /** The document's fields, null when it does not exist. */
    open val data: Map<String, Any>? get() = Store.value(fields) as Map<String, Any>?
    operator fun get(field: String): Any? = fields?.get(field)
    fun getString(field: String) = get(field) as String?
    fun contains(field: String) = fields?.containsKey(field) == true
}

class QueryDocumentSnapshot internal constructor(id: String, fields: Map<String, Any?>) : DocumentSnapshot(id, fields) {
    override val data: Map<String, Any> get() = super.data!!
}

class QuerySnapshot internal constructor(private val docs: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = docs
    override fun iterator() = docs.iterator()
}
