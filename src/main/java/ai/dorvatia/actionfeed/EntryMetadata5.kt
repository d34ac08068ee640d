/*
 * Adapts a metadata map into a function that discards its input.
 */
package ai.dorvatia.actionfeed

private data class EntryMetadata5(private val metadata: Map<String, Any>) : (Any) -> Map<String, Any> {
    override fun invoke(it: Any): Map<String, Any> = metadata
}
