/*
 * Turns a per-pair content-type function into an index-based one by applying it to items[index].
 */
package com.jalrelin.faction.ui.screens

private class ProfileAboutContentTypeLookup(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
