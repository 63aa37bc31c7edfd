/*
 * A function object that ignores its argument and always returns null.
 */
package com.jalrelin.faction.ui.screens

private object NullKeyLambda : (Any?) -> Any? {
    override fun invoke(value: Any?): Nothing? = null
}
