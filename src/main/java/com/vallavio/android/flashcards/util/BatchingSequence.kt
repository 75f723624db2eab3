/*
 * Lazily splits the source into consecutive lists of batchSize items, with a possibly shorter last
 * list (5 items with size 2 give 2, 2 and 1).
 */
package com.vallavio.android.flashcards.util

internal class BatchingSequence<T>(
    val source: Sequence<T>,
    val batchSize: Int
) : Sequence<List<T>> {

    override fun iterator(): Iterator<List<T>> = object : AbstractIterator<List<T>>() {
        val iterate = if (batchSize > 0)  source.iterator() else emptyList<T>().iterator()

        override fun computeNext() {
            if (iterate.hasNext())
                setNext(iterate.asSequence().take(batchSize).toList())
            else
                done()
        }
    }
}
