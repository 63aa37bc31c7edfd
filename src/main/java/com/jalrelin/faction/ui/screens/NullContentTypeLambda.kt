/*
 * Supplies a content type function that yields null for every item.
 */
package com.jalrelin.faction.ui.screens

class NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
