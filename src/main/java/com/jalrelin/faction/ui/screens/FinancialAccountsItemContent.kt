/*
 * Renders a form card inside a lazy list item that collects an account's institution, name, type,
 * last four digits and currency, writing each edit straight into state holders owned by the
 * caller. Type choices come from options as value/label pairs laid out in rows of three, and the
 * picked value is stored in kind. Pressing the button sets saving, clears error and launches
 * saveAccount on the given scope with the same holders, while the button stays disabled as long as
 * saving is true.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrelin.faction.ui.components.FactionField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every value arrives as a state holder, so the parent keeps the data and sees each write at once;
 * editing and refresh are only handed on to saveAccount.
 */
internal class FinancialAccountsItemContent(
  private val scope: CoroutineScope,
  private val context: Context,
  private val institution: MutableState<String>,
  private val name: MutableState<String>,
  private val options: List<Pair<String, String>>,
  private val kind: MutableState<String>,
  private val last4: MutableState<String>,
  private val currency: MutableState<String>,
  private val error: MutableState<String?>,
  private val saving: MutableState<Boolean>,
  private val editing: MutableState<Boolean>,
  private val refresh: MutableIntState,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    Column(
      Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp)).padding(16.dp),
      Arrangement.spacedBy(11.dp),
    ) {
      Text("Add an account", color = AccountInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
      Text(
        "List your financial accounts manually. No passwords or account numbers are required.",
        color = AccountMuted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
      )
      // take keeps at most the first 120 characters, so longer pasted text is cut, not rejected.
      FactionField(title = "Institution", value = institution.value, onValueChange = { institution.value = it.take(120) }, modifier = Modifier.fillMaxWidth(), placeholder = "Bank or provider")
      FactionField(title = "Account name", value = name.value, onValueChange = { name.value = it.take(140) }, modifier = Modifier.fillMaxWidth(), placeholder = "e.g., Main checking")
      Text("ACCOUNT TYPE", color = AccountMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
      // Account type options, three per row
      Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // With seven options, chunked gives rows of 3, 3 and 1, and since each cell has weight 1,
        // a lone last option spans the whole row.
        options.chunked(3).forEach { row ->
          Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            row.forEach { (value, label) ->
              val selected = kind.value == value
              Surface(
                modifier = Modifier.weight(1f).clickable { kind.value = value },
                shape = RoundedCornerShape(10.dp),
                color = if (selected) AccountInk else Color(0xFFF1F3F8),
              ) { FinancialAccountsOption(selected, label) }
            }
          }
        }
      }
      Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
        FactionField(
          title = "Last four (optional)",
          value = last4.value,
          onValueChange = { last4.value = it.filter(Char::isDigit).take(4) },
          modifier = Modifier.weight(1.6f),
          placeholder = "1234",
        )
        FactionField(
          title = "Currency",
          value = currency.value,
          onValueChange = { currency.value = it.uppercase().filter { it in 'A'..'Z' }.take(3) },
          modifier = Modifier.weight(1f),
          placeholder = "PHP",
        )
      }
      // A null error shows nothing, and the text sits just above the save button.
      error.value?.let { Text(it, color = Color(0xFFB73B3B), fontSize = 11.sp) }
      Button(
        onClick = {
          saving.value = true
          error.value = null
          scope.launch { saveAccount(context, institution, name, kind, last4, currency, editing, refresh, error, saving) }
        },
        modifier = Modifier.fillMaxWidth().height(47.dp),
        enabled = !saving.value,
        shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(AccountInk),
      ) { FinancialAccountsButtonLabel(saving.value) }
    }
  }
}
