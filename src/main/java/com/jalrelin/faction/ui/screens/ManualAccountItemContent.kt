/*
 * Draws one row of a lazy list of manually listed financial accounts and lets the user remove that
 * account. The invoke operator picks the account by index and shows its name and a details line.
 * Its delete button launches removeManualAccount in the shared coroutine scope. A failure's
 * message is written to the shared errorState. The row's busy flag keeps the button disabled while
 * a removal is running.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.ManualFinancialAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every row shares the list, scope, context and error holder; invoke reads items by position, so
 * the caller's indices must match this list.
 */
internal class ManualAccountItemContent(
    private val items: List<ManualFinancialAccount>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val errorState: MutableState<String?>
) {

    /**
     * An index outside items throws IndexOutOfBoundsException before anything is drawn.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val account = items[index]
        // Per-account busy flag, reset whenever the row is bound to another account
        var busy by remember(account.id) { mutableStateOf(false) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(15.dp))
                .padding(15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Outlined.AccountBalance,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color(0xFF6774AD)
            )
            Spacer(Modifier.width(13.dp))
            // A weight of 1f gives the text column all the remaining width, which pushes the
            // delete button to the end of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    account.name,
                    color = AccountInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(3.dp))
                // Only the first character is uppercased, so "checking" becomes "Checking", and an
                // empty type stays empty.
                val accountType = account.accountType.replaceFirstChar { it.uppercase() }
                // A blank lastFour adds no suffix at all; "1234" becomes " •••• 1234".
                val lastFour = if (account.lastFour.isNotBlank()) " \u2022\u2022\u2022\u2022 " + account.lastFour else ""
                // For example, institution "Bank", type "Savings", lastFour "1234" and currency
                // "USD" give "Bank · Savings •••• 1234 · USD".
                Text(
                    account.institution + " \u00b7 " + accountType + lastFour + " \u00b7 " + account.currency,
                    color = AccountMuted,
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(4.dp))
                // This status text is fixed and does not depend on any account field.
                Text(
                    "Listed \u00b7 Not synced",
                    color = Color(0xFF7179A6),
                    fontSize = 10.sp
                )
            }
            IconButton(
                onClick = {
                    busy = true
                    coroutineScope.launch {
                        try {
                            removeManualAccount(context, account)
                        } catch (e: Exception) {
                            // If the exception has no message, errorState is set to null.
                            errorState.value = e.message
                        } finally {
                            // finally turns busy back off, so the button is enabled again whether
                            // the removal succeeded or threw.
                            busy = false
                        }
                    }
                },
                enabled = !busy
            ) {
                Icon(
                    Icons.Outlined.Delete,
                    contentDescription = "Remove",
                    tint = AccountMuted
                )
            }
        }
    }
}

/** Removes the account on the server, which then refetches the remaining accounts. */
internal suspend fun removeManualAccount(context: Context, account: ManualFinancialAccount) =
    FactionApi.disconnectManualFinancialAccount(context, account.id)
