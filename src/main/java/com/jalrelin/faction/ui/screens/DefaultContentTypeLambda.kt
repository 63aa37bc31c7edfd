package com.jalrelin.faction.ui.screens

/** Default content type for lazy list items: always null. */
object DefaultContentTypeLambda : (Any?) -> Any? {
    /**
     * A null type for every item puts all items in one shared content type.
     */
    override operator fun invoke(item: Any?): Any? = null
}
