package app.store

/**
 * Takes values one at a time and stores each.
 */
interface DataWriter<T> {
    suspend fun process(value: T)
}
