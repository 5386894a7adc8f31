/*
 * Renders the parent app's settings screen as four stacked cards: account, family and children,
 * notifications, and about, plus the sheets opened from them. Data is read from ParentState and
 * its JSON objects. Most actions leave the screen as route names passed to open or openValue, or
 * through the notification, scan and join callbacks, plus a repository refresh handed to the plan
 * sheet. A local sheet value picks which sheet shows: "entitlement" goes to PlanSubscriptionSheet,
 * and "account", "family" and "devices" go through RetainedModal and TaskSheet, with the devices
 * sheet going back to the family sheet. The private wrappers at the top reorder arguments for
 * shared components and provide false for LocalSheetChrome around buttons.
 */
package com.milador.questu.parent.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.R
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import org.json.JSONObject

// The calls in this file pass the icon's description second, where QuestIcon takes a modifier.
@Composable
private fun QuestIcon(symbol: String, description: String?, size: Dp, tint: Color) =
    QuestIcon(symbol, Modifier, size, tint, description)

// A null description marks the logo as decorative.
@Composable
private fun BundledImage(resource: Int, description: String?, modifier: Modifier) =
    BundledImage(resource, description.orEmpty(), modifier)

// The sheets of this file name TaskSheet's parameters as they read here. TaskSheet always
// scrolls its body, so scrollable has no effect.
@Composable
private fun TaskSheet(
    title: String,
    onBack: () -> Unit,
    backLabel: String,
    @Suppress("UNUSED_PARAMETER") scrollable: Boolean,
    contentPadding: PaddingValues,
    verticalSpacing: Dp,
    content: @Composable ColumnScope.() -> Unit
) = TaskSheet(title, onBack, leading = backLabel, padding = contentPadding, spacing = verticalSpacing, content = content)

/**
 * Provides false for LocalSheetChrome only around this Primary button, so Primary reads false here
 * even when the button sits inside a TaskSheet body whose outer providers may set another value;
 * content outside this call keeps the outer value.
 */
@Composable
private fun SettingsPrimary(title: String, enabled: Boolean, onClick: () -> Unit) {
    CompositionLocalProvider(LocalSheetChrome provides false) { Primary(title, enabled, onClick) }
}

/**
 * Same scoping as SettingsPrimary, for the unqualified OutlinedButton declared elsewhere in this
 * package, which takes onClick, modifier, enabled and content positionally.
 */
@Composable
private fun SettingsOutlined(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    CompositionLocalProvider(LocalSheetChrome provides false) {
        OutlinedButton(onClick, modifier, enabled, content)
    }
}

/**
 * The modifier order matters: questShadow comes before clip so the shadow is not cut off by the
 * 22dp corners, background follows clip so the fill is rounded, and padding comes last so the 20dp
 * inset lies inside the colored area.
 */
@Composable
private fun SettingsCard(
    title: String,
    symbol: String,
    background: Color = cardSurface,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .questShadow(22.dp, 14.dp, 6.dp, Color(0.35f, 0.5f, 0.32f, 0.16f), background)
            .clip(RoundedCornerShape(22.dp))
            .background(background)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // "appLogo" is a marker, not an icon name: it swaps the glyph for the bundled logo
            // drawn at 36dp with 9dp rounded corners, which the About card uses.
            if (symbol == "appLogo") {
                BundledImage(
                    R.drawable.questu_app_logo,
                    null,
                    Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(9.dp))
                )
            } else {
                QuestIcon(symbol, null, 18.dp, grass)
            }
            Text(title, color = rootInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        content()
    }
}

/**
 * The whole row is the click target, at least 44dp tall. The value text is drawn only when it is
 * non-empty, and a faded chevron always ends the row.
 */
@Composable
private fun SettingsRow(title: String, value: String = "", symbol: String? = null, click: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable(onClick = click),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        symbol?.let { QuestIcon(it, null, 18.dp, Color(0.55f, 0.7f, 0.95f)) }
        // Weight 1f gives the title all leftover width, pushing the value and chevron to the
        // trailing edge.
        Text(title, modifier = Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Medium)
        if (value.isNotEmpty()) Text(value, color = muted, fontSize = 12.sp)
        QuestIcon("chevron.right", null, 13.dp, muted.copy(alpha = 0.5f))
    }
}

@Composable
fun Settings(
    state: ParentState,
    notificationStatus: String,
    enableNotifications: () -> Unit,
    disableNotifications: () -> Unit,
    repository: ParentRepository,
    action: (suspend () -> Unit) -> Unit,
    open: (String) -> Unit,
    openValue: (String, JSONObject) -> Unit,
    scan: () -> Unit,
    join: () -> Unit
) {
    // Only the OWNER role may rename the family; this flag is combined with canWrite on the
    // family-name row below.
    val owned = state.membershipRole == "OWNER"
    val context = LocalContext.current
    // Route of the sheet currently shown, or null when none is open.
    var sheet by remember { mutableStateOf<String?>(null) }
    // The account button sets sheet to "account", which RetainedModal shows. The plan button sets
    // "entitlement", which is drawn separately by PlanSubscriptionSheet.
    SettingsCard(tr("趣达成账号", "QuestU account"), "cloud.fill", skySurface) {
        SettingsPrimary(tr("账号与安全", "Account and security"), true) { sheet = "account" }
        // Written with its full package so it resolves to the Material 3 button rather than the
        // package's own OutlinedButton that SettingsOutlined calls. It sets its own 18dp shape and
        // a green border at 35% alpha.
        androidx.compose.material3.OutlinedButton(
            onClick = { sheet = "entitlement" },
            shape = RoundedCornerShape(18.dp),
            border = BorderStroke(1.dp, green.copy(alpha = 0.35f)),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 42.dp)
        ) { SettingsLabel(ParentSettingsLabels.planSubscriptionLabel) }
    }
    SettingsCard(tr("家庭与孩子", "Family and children"), "leaf.fill") {
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = owned && state.canWrite) { open("renameFamily") },
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(tr("家庭名称", "Family name"), color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(
                    state.family?.s("displayName") ?: "",
                    modifier = Modifier.weight(1f),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                QuestIcon("chevron.right", null, 14.dp, muted.copy(alpha = 0.5f))
            }
        }
        SettingsOutlined({ sheet = "family" }, Modifier.fillMaxWidth()) { SettingsLabel(ParentSettingsLabels.familyManagementLabel) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Each child gets an equal-weight column, and a tap sends that child's JSONObject to
            // openValue with the "editChild" route.
            state.children.forEach { child ->
                Column(
                    Modifier
                        .weight(1f)
                        .clickable { openValue("editChild", child) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    ChildPortrait(child, repository, 66.dp)
                    Text(
                        child.s("displayName"),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        modifier = Modifier.heightIn(min = 36.dp)
                    )
                }
            }
            // The add slot appears only below three children. With 2 children the row has three
            // equal columns, the last being "Add child"; with 3 children all three columns are
            // children. The tap is disabled while busy or without write access.
            if (state.children.size < 3) {
                Column(
                    Modifier
                        .weight(1f)
                        .clickable(enabled = state.canWrite && !state.busy) { open("child") },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Box(
                        Modifier
                            .size(66.dp)
                            .background(sheetSurface, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The 2dp ring is drawn on a Canvas over the filled circle background,
                        // converting dp to pixels inside the draw scope. The plus icon comes after
                        // it, so it is drawn on top.
                        Canvas(Modifier.fillMaxSize()) {
                            drawCircle(green, style = Stroke(width = 2.dp.toPx()))
                        }
                        QuestIcon("plus", null, 24.dp, green)
                    }
                    Text(
                        tr("添加孩子", "Add child"),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        modifier = Modifier.heightIn(min = 36.dp)
                    )
                }
            }
        }
        WriteAccessNotice(state)
    }
    // The status text and both buttons come straight from the caller; this card holds no
    // notification state of its own.
    SettingsCard(tr("消息通知", "Notifications"), "bell.fill", greenSurface) {
        Text(notificationStatus, color = muted, fontSize = 13.sp)
        SettingsOutlined(enableNotifications, Modifier.fillMaxWidth()) { SettingsLabel(ParentSettingsLabels.enableNotificationsLabel) }
        TextButton(disableNotifications) { SettingsLabel(ParentSettingsLabels.disableNotificationsLabel) }
    }
    SettingsCard(tr("关于趣达成", "About QuestU"), "appLogo") {
        DetailLine(tr("版本", "Version"), "1.0.5 (51)")
        AppUpdateSettingsRow()
        HorizontalDivider(color = border)
        SettingsRow(
            title = tr("官方网站", "Official website"),
            value = "www.app-site.example"
        ) {
            openExternalUrl(context, "https://www.app-site.example/")
        }
        HorizontalDivider(color = border)
        SettingsRow(
            title = tr("隐私政策", "Privacy Policy")
        ) {
            openExternalUrl(context, "https://www.app-site.example/privacy")
        }
        HorizontalDivider(color = border)
        SettingsRow(
            title = tr("联系我们", "Contact us"),
            value = "support@app-site.example"
        ) {
            // runCatching absorbs a failing startActivity, such as ActivityNotFoundException when
            // no app handles mailto links, so the tap then does nothing instead of crashing.
            runCatching {
                context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app-site.example")))
            }
        }
        HorizontalDivider(color = border)
        Text(tr("趣达成产品理念", "The QuestU philosophy"), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A chevron is placed before every item except the first, so the three values get two
            // separators. Each pill's background is its text color at 15% alpha, and
            // RoundedCornerShape(50) means 50 percent, which gives fully rounded ends.
            listOf(
                tr("责任", "Responsibility") to apricot,
                tr("自由", "Freedom") to weekBlue,
                tr("成长", "Growth") to grass
            ).forEachIndexed { index, item ->
                if (index > 0) QuestIcon("chevron.right", null, 11.dp, muted.copy(alpha = 0.6f))
                Text(
                    item.first,
                    color = item.second,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .background(item.second.copy(alpha = 0.15f), RoundedCornerShape(50))
                        .padding(horizontal = 9.dp, vertical = 5.dp)
                )
            }
        }
        Text(
            tr("通过完成任务获得娱乐时间，帮助孩子建立健康的时间管理习惯。", "Earn reward time by completing tasks and build healthy time-management habits."),
            color = muted,
            fontSize = 12.sp
        )
    }
    // The plan sheet is composed outside RetainedModal. Its close callback clears sheet, and its
    // second callback calls repository.refresh().
    if (sheet == "entitlement") {
        PlanSubscriptionSheet(state, { sheet = null }, { repository.refresh() })
    }
    // takeIf turns "entitlement" into null, so RetainedModal gets null both when no sheet is open
    // and when the plan sheet is showing, and never draws a second sheet for that route. The name
    // it passes back drives the title, back action, padding and body.
    RetainedModal(sheet.takeIf { it != "entitlement" }) { name ->
        val title = when (name) {
            "family" -> tr("家庭管理", "Family management")
            "devices" -> tr("设备管理", "Device management")
            "account" -> tr("账号与安全", "Account and security")
            else -> tr("家庭权益", "Family access")
        }
        TaskSheet(
            title = title,
            onBack = { sheet = if (name == "devices") "family" else null },
            backLabel = if (name == "family") tr("关闭", "Close") else tr("返回", "Back"),
            scrollable = true,
            contentPadding = PaddingValues(if (name == "family") 12.dp else 16.dp),
            verticalSpacing = if (name == "family") 10.dp else 12.dp
        ) {
            // The "family" branch hands its body to FamilyManagement, whose devices callback sets
            // sheet to "devices"; that is how the devices sheet opens, and it matches the back
            // target above.
            when (name) {
                "devices" -> {
                    Text(
                        tr("正在使用的设备会占用家庭名额。移除不再使用的设备后，名额会立即释放。", "Active devices occupy family slots. Removing an unused device releases its slot."),
                        color = muted,
                        fontSize = 14.sp
                    )
                    // With an empty list, the forEach below draws nothing, so this notice is the
                    // only content after the explanation text.
                    if (state.devices.isEmpty()) {
                        Text(
                            tr("还没有已加入的设备", "No connected devices"),
                            color = muted,
                            fontSize = 14.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(greenSurface, RoundedCornerShape(18.dp))
                                .padding(16.dp)
                        )
                    }
                    state.devices.forEach { device ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .questShadow(18.dp, 10.dp, 4.dp, surface = greenSurface)
                                .clip(RoundedCornerShape(18.dp))
                                .background(greenSurface)
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(deviceName(device), modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                                // optBoolean yields false when the key is missing, so such a
                                // device is labelled "Active" rather than "This device".
                                val current = device.optBoolean("isCurrentDevice")
                                Text(
                                    if (current) tr("当前设备", "This device") else tr("使用中", "Active"),
                                    color = if (current) green else muted,
                                    fontSize = 11.sp
                                )
                            }
                            // The subtitle shows "Parent device" for the PARENT role. Any other
                            // role shows the child's display name, falling back to the generic
                            // child label when that name is blank.
                            Text(
                                if (device.s("deviceRole") == "PARENT") tr("家长设备", "Parent device")
                                else device.s("childDisplayName").ifBlank { tr("孩子设备", "Child device") },
                                color = muted,
                                fontSize = 12.sp
                            )
                            // An empty lastSeenAt value shows "No record"; otherwise the value
                            // goes through shortDate, and the result is appended to the "Last
                            // used" prefix.
                            Text(
                                tr("最近使用：", "Last used: ") +
                                    (device.s("lastSeenAt").takeIf { it.isNotEmpty() }?.let { shortDate(it) }
                                        ?: tr("暂无记录", "No record")),
                                color = muted,
                                fontSize = 12.sp
                            )
                            // The tap sends this device's JSONObject to openValue with
                            // "removeDevice". It is disabled while busy or without write access.
                            SettingsOutlined(
                                onClick = { openValue("removeDevice", device) },
                                enabled = state.canWrite && !state.busy,
                                modifier = Modifier.fillMaxWidth()
                            ) { SettingsLabel(ParentSettingsLabels.removeDeviceLabel) }
                        }
                    }
                }
                "account" -> {
                    // canEdit needs a signed-in session, live (non-snapshot) data and no busy
                    // state. It gates the identity buttons, the password button and account
                    // deletion, but not sign-out.
                    val canEdit = state.loggedIn && !state.isOfflineSnapshot && !state.busy
                    Section(tr("登录身份", "Login identities")) {
                        Text(
                            if (state.isOfflineSnapshot) tr("暂时离线，联网后自动恢复同步", "Offline; sync resumes online")
                            else tr("已登录 · 已加入家庭", "Signed in · Family connected"),
                            color = muted,
                            fontSize = 11.sp
                        )
                        val accountContext = state.accountContext
                        // A null accountContext gives an empty list, so both rows then show the
                        // offline or "Not linked" text.
                        val identities = accountContext?.rows("identities").orEmpty()
                        // The rows always follow the fixed order phone then email, each using the
                        // first identity of that type. The divider is added only after index 0, so
                        // it falls between the two rows.
                        listOf("PHONE", "EMAIL").forEachIndexed { index, type ->
                            val identity = identities.firstOrNull { it.s("type") == type }
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                    Text(
                                        if (type == "PHONE") tr("手机号", "Phone") else tr("邮箱", "Email"),
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    Text(
                                        identity?.s("identifier")
                                            ?: if (state.isOfflineSnapshot) tr("离线，暂无法确认", "Offline; unconfirmed") else tr("未绑定", "Not linked"),
                                        color = muted,
                                        fontSize = 12.sp
                                    )
                                }
                                TextButton(
                                    onClick = {
                                        val target = identity ?: JSONObject().put("_draft", true).put("type", type)
                                        openValue(if (identity != null) "replaceIdentity" else "bindIdentity", target)
                                    },
                                    enabled = canEdit
                                ) {
                                    Text(
                                        if (identity != null) tr("更换", "Replace") else tr("绑定", "Link"),
                                        color = green,
                                        fontSize = 13.sp
                                    )
                                }
                            }
                            if (index == 0) HorizontalDivider(color = border)
                        }
                        DetailLine(tr("服务区", "Service region"), tr("中国大陆", "Mainland China"))
                    }
                    Section(tr("账号密码", "Account password")) {
                        // Comparing with true turns a null accountContext into false, and
                        // optBoolean gives false for a missing key, so either case offers "Set"
                        // rather than "Change".
                        val hasPassword = state.accountContext?.optBoolean("hasPassword") == true
                        SettingsPrimary(
                            if (hasPassword) tr("修改账号密码", "Change account password") else tr("设置账号密码", "Set account password"),
                            canEdit
                        ) { open("password") }
                        Text(tr("账号密码用于登录当前云端账号。", "This password signs in to your cloud account."), color = muted, fontSize = 12.sp)
                    }
                    Section(tr("账户操作", "Account actions")) {
                        // Sign-out has no enabled condition, so it stays available offline and
                        // while busy. Delete account uses canEdit.
                        SettingsOutlined({ open("logout") }, Modifier.fillMaxWidth()) { SettingsLabel(ParentSettingsLabels.signOutLabel) }
                        SettingsOutlined({ open("deleteAccount") }, Modifier.fillMaxWidth(), enabled = canEdit) { SettingsLabel(ParentSettingsLabels.deleteAccountLabel) }
                    }
                }
                "family" -> FamilyManagement(state, repository, { sheet = "devices" }, open, openValue, scan, join)
            }
        }
    }
}
