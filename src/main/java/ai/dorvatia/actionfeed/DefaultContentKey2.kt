package ai.dorvatia.actionfeed

import androidx.navigation3.runtime.defaultContentKey

private data object DefaultContentKey2 : (Any) -> Any {
    /**
     * Stateless single instance; the key always comes from defaultContentKey unchanged.
     */
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
