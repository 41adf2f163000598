/*
 * Holds up to a fixed number of instances as a stack: recycle and release push at index size, and
 * acquire pops the latest one, clearing its slot so the pool stops referencing it. Capacity comes
 * from the constructor, or 256 by default, and a full pool drops further elements. release also
 * rejects an instance it already holds, by identity, and reports through its result whether it
 * stored the instance.
 */
package util.pool

/**
 * Simple object pool for recycling objects.
 * Not thread-safe without synchronization in caller.
 */
class ObjectPool<T> {
    private val pool: Array<Any?>
    private var size = 0
    private val syncMode: Int // 0: size given by the caller, 1: default size

    constructor(maxSize: Int) : super() {
        syncMode = 0
        require(maxSize > 0) { "The max pool size must be > 0" }
        pool = arrayOfNulls(maxSize)
    }

    constructor() : super() {
        syncMode = 1
        pool = arrayOfNulls(256) // Default preallocation size
    }

    @Suppress("UNCHECKED_CAST")
    fun acquire(): T? {
        // Both branches pop the same way; the mode only records which constructor ran.
        when (syncMode) {
            0 -> {
                var element: T? = null
                if (size > 0) {
                    size--
                    element = pool[size] as T?
                    pool[size] = null
                }
                return element
            }

            else -> {
                var element: T? = null
                if (size > 0) {
                    --size
                    element = pool[size] as T?
                    pool[size] = null
                }
                return element
            }
        }
    }

    fun recycle(element: T) {
        if (size < pool.size) {
            pool[size] = element
            size++
        }
    }

    fun release(instance: T): Boolean {
        // The duplicate check compares by identity across all stored elements, so it costs time
        // linear in size.
        for (i in 0 until size) {
            if (pool[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }

        return if (size < pool.size) {
            pool[size] = instance
            size++
            true
        } else {
            false
        }
    }
}
