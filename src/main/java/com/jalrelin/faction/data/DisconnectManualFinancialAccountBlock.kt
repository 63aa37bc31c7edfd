/*
 * Disconnects a manual account by posting a disconnect action with its id to the same endpoint
 * used for adding, then refetches the list.
 */
package com.jalrelin.faction.data

import android.content.Context
import org.json.JSONObject

suspend fun disconnectManualFinancialAccountBlock(id: Long, context: Context) { FactionApi.post("manual-accounts", JSONObject().put("action", "disconnect").put("id", id), FactionApi.token(context)); FactionApi.fetchManualFinancialAccounts(context) }
