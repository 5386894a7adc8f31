package com.milador.questu.parent.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.milador.questu.parent.data.ParentEntryStage
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import org.json.JSONObject

@Composable
private fun ParentAppContent(
  inviteFamily: String?,
  savedInviteFamily: MutableState<String?>,
  declinedInviteFamily: MutableState<String?>,
  repository: ParentRepository,
  onOpenPrivacyPolicy: Function1<String?, Unit>,
  createFirst: Boolean,
  onHeaderAction: Function1<String, Unit>,
  entryStage: ParentEntryStage,
  familyName: MutableState<String>,
  setup: Function0<Unit>,
  state: State<ParentState>,
  editor: MutableState<Editor?>,
  pendingEntitlement: MutableState<JSONObject?>,
  rootLabel: MutableState<String>,
  changePasswordIsRoot: MutableState<Boolean>,
  setupChecked: MutableState<Boolean>,
  selectedTab: MutableState<String>,
  pushStatus: MutableState<String?>,
  localLossCode: MutableState<String?>,
  insets: PaddingValues
): Unit {
  // Consuming the insets after padding keeps nested content from applying the same window insets a
  // second time.
  Box(
    Modifier.fillMaxSize().padding(insets).consumeWindowInsets(insets).testTag("parent.content")
  ) {
    Column(Modifier.fillMaxSize()) {
      // Offer a pending family invitation once the parent is signed in and nothing blocks it
      if (inviteFamily != null && inviteFamily != declinedInviteFamily.value && savedInviteFamily.value == null &&
        state.value.loggedIn && state.value.lossNotice == null && state.value.revocationReason == null
      ) {
        // The prompt stays visible while other work runs, but its actions are disabled until
        // nothing is busy, no editor is open and no entitlement is pending.
        InvitationPrompt(
          !state.value.busy && editor.value == null && pendingEntitlement.value == null,
          { acceptInvite(inviteFamily, savedInviteFamily) },
          { declineInvite(inviteFamily, declinedInviteFamily) }
        )
      }
      if (!state.value.loggedIn) {
        LoginPage(state.value.busy, inviteFamily != null, repository, onOpenPrivacyPolicy)
      } else {
        if (createFirst) {
          RootHeader(
            state.value,
            rootLabel.value,
            repository,
            onHeaderAction,
            { editor.value = Editor("child") },
            { changePasswordIsRoot.value = true }
          )
        }
        // Family setup takes precedence over both the entry page and the tab pages.
        if (entryStage == ParentEntryStage.FAMILY) {
          SetupPage(
            familyName.value,
            { familyName.value = it },
            setup,
            { name -> createFamily(onOpenPrivacyPolicy, repository, name) },
            { finishFamilySetup(this, repository, familyName, savedInviteFamily, onOpenPrivacyPolicy) },
            { cancelFamilySetup(onOpenPrivacyPolicy, repository) },
            state.value.busy,
            { setupChecked.value = it }
          )
        } else if (!createFirst) {
          ParentEntryPage(
            state.value,
            repository,
            onOpenPrivacyPolicy,
            { editor.value = Editor("logout") },
            { editor.value = Editor("child") }
          )
        } else {
          // Counts as bound only when isBound is literally true; a missing account context or
          // deviceBinding object reads as unbound.
          val deviceBound = state.value.accountContext?.optJSONObject("deviceBinding")?.optBoolean("isBound") == true
          // A null entitlement leaves this false.
          val entitlementUnconfirmed = state.value.entitlement?.s("billingState") == "ENTITLEMENT_UNCONFIRMED"
          // The content lambda receives the tab being drawn, so during the 180 ms fade the
          // outgoing page keeps rendering its own tab rather than the newly selected one;
          // weight(1f) gives the tabs the column height left below the header.
          Crossfade(
            targetState = selectedTab.value,
            modifier = Modifier.fillMaxWidth().weight(1f),
            animationSpec = tween(180),
            label = "parent tab"
          ) { tab ->
            ParentTabPage(
              deviceBound,
              entitlementUnconfirmed,
              onOpenPrivacyPolicy,
              repository,
              state,
              rootLabel,
              selectedTab,
              editor,
              pushStatus,
              localLossCode,
              tab
            )
          }
        }
      }
    }
    // Drawn after the Column inside the Box, so the bar overlays the top edge of the content
    // instead of pushing it down.
    if (state.value.busy) {
      LinearProgressIndicator(
        modifier = Modifier.testTag("operation.global").align(Alignment.TopCenter).fillMaxWidth(),
        color = Green
      )
    }
  }
}
