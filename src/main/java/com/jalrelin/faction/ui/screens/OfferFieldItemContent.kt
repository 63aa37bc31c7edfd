/*
 * Renders one offer field of a lazy list in one of two forms: an editable input bound to the
 * shared fields map, or a read-only card. Edits write straight back into the map under the field's
 * key, so every reader of that map sees them.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class OfferFieldItemContent(
  private val items: List<OfferInput>,
  private val fields: SnapshotStateMap<String, String>,
  private val owner: MutableState<Boolean>,
  private val offerStatus: MutableState<String>,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val item = items[index]
    // Editing is offered only to the owner, and only while the status is not "filled".
    if (owner.value && offerStatus.value != "filled") {
      BadgeOfferField(
        label = item.label,
        value = fields[item.key].orEmpty(),
        onValueChange = remember(fields, item) { { value: String -> fields[item.key] = value } },
        multiline = item.multiline,
        required = item.required,
        placeholder = item.placeholder,
        key = item.key
      )
    } else {
      val value = fields[item.key].orEmpty()
      // A blank or missing value produces no card at all.
      if (value.isNotBlank()) {
        Surface(shape = RoundedCornerShape(14.dp), color = Color.White) { OfferValueContent(item, value) }
      }
    }
  }
}
