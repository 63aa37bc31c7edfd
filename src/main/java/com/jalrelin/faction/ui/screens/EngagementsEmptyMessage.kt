/*
 * Renders the placeholder row of a lazy list and shows the shared error text when one is set.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class EngagementsEmptyMessage(private val error: MutableState<String?>) {
  @Composable
  fun LazyItemScope.Content() {
    // Any error that is not null replaces the default text, even a blank one.
    val message = error.value ?: "No confirmed offers yet"
    Text(text = message, modifier = Modifier.padding(14.dp), color = OfferGray)
  }
}
