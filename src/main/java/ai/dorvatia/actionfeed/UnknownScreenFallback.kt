/*
 * Function object that always throws, naming the unrecognised screen value received.
 */
package ai.dorvatia.actionfeed

private data object UnknownScreenFallback : (Any) -> Nothing {
    override fun invoke(it: Any): Nothing = throw IllegalStateException("Unknown screen $it")
}
