package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.milador.questu.parent.data.EntertainmentRuleRisk
import com.milador.questu.parent.data.EntertainmentRulesValues
import com.milador.questu.parent.data.ParentEntertainmentStatus
import com.milador.questu.parent.data.ParentState
import com.milador.questu.parent.data.entertainmentRuleRisk
import com.milador.questu.parent.data.parentEntertainmentStatus
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readValues(state: MutableState<EntertainmentRulesValues>): EntertainmentRulesValues = state.value

private fun readIntValue(state: MutableIntState): Int = state.intValue

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readSaving(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSaving(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readCommitting(state: MutableState<Boolean>): Boolean = state.value

private fun writeCommitting(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readDraftValues(state: MutableState<EntertainmentRulesValues>): EntertainmentRulesValues = state.value

private fun readRisk(state: MutableState<EntertainmentRuleRisk?>): EntertainmentRuleRisk? = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun onCommitValues(
  scope: CoroutineScope,
  baseRulesState: State<JSONObject?>,
  baseRulesReadyState: State<Boolean>,
  savingState: MutableState<Boolean>,
  pendingState: MutableState<Boolean>,
  pendingValuesState: MutableState<EntertainmentRulesValues>,
  commitRules: suspend (JSONObject, EntertainmentRulesValues) -> Unit,
  savedValuesState: State<EntertainmentRulesValues>,
  values: EntertainmentRulesValues,
) {
  // Nothing is committed until the base rules have loaded, because the new values are applied on
  // top of them.
  val rules = readJson(baseRulesState) ?: return
  // The saving flag doubles as a lock, so a change made while a commit is in flight is dropped,
  // not queued.
  if (!readReady(baseRulesReadyState) || readFlag(savingState)) return
  // Set before launching so a second call in the same frame already sees it.
  writeFlag(savingState, true)
  writeSaving(pendingState, false)
  // The new values are shown before the commit finishes.
  writeValues(pendingValuesState, values)
  scope.launch {
    try {
      commitRules(rules, values)
    } catch (e: Exception) {
      // Roll the shown values back to the last saved ones.
      writeSaving(pendingState, true)
      writeValues(pendingValuesState, savedValuesState.value)
    } finally {
      // Runs on success and failure alike, so a failed commit never leaves saving stuck on.
      writeFlag(savingState, false)
    }
  }
}

private fun onRuleValuesChanged(
  guardianEditable: Boolean,
  pendingValues: EntertainmentRulesValues,
  state: ParentState,
  childId: String,
  onCommitValue: (EntertainmentRulesValues) -> Unit,
  confirmedBlockedValuesState: MutableState<EntertainmentRulesValues>,
  committedValuesState: MutableState<EntertainmentRulesValues>,
  committingState: MutableState<Boolean>,
  pendingRuleState: MutableState<EntertainmentRuleRisk?>,
  values: EntertainmentRulesValues,
) {
  // Invalid values are never committed; the pending values are written back so the controls
  // revert.
  if (!values.valid()) {
    writeCommitting(committingState, true)
    writeValues(committedValuesState, pendingValues)
    return
  }
  val nowLocal = LocalTime.now()
  // Latest live wallet of this child; without one the balance is treated as unlimited.
  val balance = state.wallets
    .filter { s(it, "childId") == childId && s(it, "familyId") == state.family?.let { family -> s(family, "familyId") } }
    .filter { s(it, "serviceRegion") == "mainlandChina" && it.isNull("deletedAt") }
    .maxByOrNull { it.optInt("revision") }
    ?.optInt("balanceSeconds")
    ?: Int.MAX_VALUE
  // Risk is only checked when the guardian can edit; otherwise the values commit at once.
  val risk = if (guardianEditable) {
    // The current time is passed as minutes since midnight, e.g. 14:30 gives 870.
    entertainmentRuleRisk(
      values,
      nowLocal.hour * 60 + nowLocal.minute,
      balance,
      parentEntertainmentStatus(state, childId) == ParentEntertainmentStatus.RUNNING,
    )
  } else {
    null
  }
  // Risky values wait for confirmation instead of committing.
  if (risk != null) {
    writeBlockedValues(confirmedBlockedValuesState, values)
    writeRisk(pendingRuleState, risk)
    return
  }
  onCommitValue(values)
}
