/*
 * A key function that ignores its item and always returns null.
 */
package com.jalrelin.faction.ui.screens

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
