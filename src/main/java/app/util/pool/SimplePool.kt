/*
 * Holds reusable objects in a fixed-size array used as a stack: release and isInPool push at index
 * size, acquire pops the top and returns null when the pool is empty.
 */
package app.util.pool

class SimplePool<T : Any> {
    /**
     * The pooled objects
     */
    private val pool: Array<Any?>

    /**
     * The amount of currently pooled objects
     */
    private var size = 0

    constructor(maxPoolSize: Int) {
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        pool = arrayOfNulls(maxPoolSize)
    }

    constructor() {
        pool = arrayOfNulls(256)
    }
    fun acquire(): T? {
        var instance: T? = null
        if (size > 0) {
            size--
            instance = pool[size] as T
            pool[size] = null
        }
        return instance
    }
    fun release(instance: T) {
        // A full pool silently drops the released instance.
        if (size < pool.size) {
            pool[size] = instance
            size++
        }
    }

    /**
     * Throws IllegalStateException if this exact object is already stored; otherwise stores it
     * like release and returns true, or returns false when full.
     */
    fun isInPool(instance: Any): Boolean {
        for (i in 0 until size) {
            if (pool[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        if (size < pool.size) {
            pool[size] = instance
            size++
            return true
        }
        return false
    }
}
