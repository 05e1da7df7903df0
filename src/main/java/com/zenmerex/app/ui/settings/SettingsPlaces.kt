package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MilitaryTech
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.core.settings.SettingsIndex
import com.zenmerex.app.ui.common.Hue

/** The pages of settings. An unlisted page is opened from another page, one level deeper. */
enum class Page(
    val title: String,
    val icon: ImageVector,
    val hue: Hue,
    internal val group: PageGroup,
    val listed: Boolean = true,
) {
    Profile("Профиль", Icons.Outlined.Person, Hue.Accent, PageGroup.Top),
    Computers("Компьютеры", Icons.Outlined.Computer, Hue.Blue, PageGroup.Ai),
    Accounts("Аккаунты ИИ", Icons.Outlined.Key, Hue.Orange, PageGroup.Ai),
    Limits("Лимиты и расход", Icons.Outlined.Speed, Hue.Amber, PageGroup.Ai),
    Voice("Голос и речь", Icons.Outlined.RecordVoiceOver, Hue.Violet, PageGroup.Ai),
    Mcp("Общие MCP-серверы", Icons.Outlined.Extension, Hue.Leaf, PageGroup.Ai),
    Appearance("Внешность", Icons.Outlined.Palette, Hue.Pink, PageGroup.Daily),
    Notifications("Уведомления", Icons.Outlined.Notifications, Hue.Red, PageGroup.Daily),
    Privacy("Защита и приватность", Icons.Outlined.Lock, Hue.Grey, PageGroup.Daily),
    Chats("Чаты", Icons.Outlined.Forum, Hue.Green, PageGroup.Daily),
    Devices("Подключить устройство", Icons.Outlined.QrCode2, Hue.Blue, PageGroup.Connect),
    Invites("Приглашения", Icons.Outlined.PersonAdd, Hue.Green, PageGroup.Connect),
    Premium("Премиум", Icons.Outlined.WorkspacePremium, Hue.Amber, PageGroup.Top),
    Achievements("Достижения", Icons.Outlined.MilitaryTech, Hue.Orange, PageGroup.Top),
    Report("Сообщить о проблеме", Icons.Outlined.BugReport, Hue.Red, PageGroup.Help),
    Changelog("Что нового", Icons.Outlined.NewReleases, Hue.Accent, PageGroup.Help),
    PremiumAdmin("Премиум: управление", Icons.Outlined.Star, Hue.Amber, PageGroup.Top, listed = false),
    Terminal("Терминал", Icons.Outlined.Terminal, Hue.Grey, PageGroup.Ai, listed = false),
    Developer("Меню разработчика", Icons.Outlined.Code, Hue.Grey, PageGroup.Help, listed = false),
}

/** What settings search finds: each page, and the rows people look for by name. */
internal val settingsEntries: List<SettingsIndex.Entry> = buildList {
    for (p in Page.entries) if (p.listed) add(SettingsIndex.Entry(p.title, listOf(p.title), SettingsIndex.Target.App(p.name)))
    fun row(title: String, page: Page, sub: String? = null, vararg words: String) =
        add(SettingsIndex.Entry(title, listOf(page.title), SettingsIndex.Target.App(page.name, sub), words.toList()))
    for (s in AppearanceSub.entries) if (s.title.isNotEmpty()) row(s.title, Page.Appearance, s.name, "оформление")
    row("Тема", Page.Appearance, AppearanceSub.Theme.name, "тёмная", "светлая", "цвет")
    row("Блокировка приложения", Page.Privacy, null, "отпечаток", "пароль", "замок")
    row("Скрывать содержимое", Page.Privacy, null, "скриншот", "приватность")
    row("Звук и вибрация", Page.Notifications, null, "звук", "вибрация", "канал")
    row("Фоновая связь", Page.Notifications, null, "батарея", "автозапуск", "фон")
    row("Добавить ключ API", Page.Accounts, null, "ключ", "anthropic", "openai", "подписка")
    row("Вход в Codex", Page.Accounts, null, "codex", "chatgpt", "подписка")
    row("Автопереключение аккаунтов", Page.Accounts, null, "лимит", "очередь")
    row("Мой голос", Page.Voice, null, "голос", "образец", "запись")
    row("Распознавание речи в облаке", Page.Voice, null, "ключ", "адрес", "словарь", "диктовка")
    row("Автоархив", Page.Chats, null, "архив")
    row("Продолжать после лимита", Page.Chats, null, "лимит", "продолжить")
    row("Папка загрузок", Page.Chats, null, "файлы", "папка")
    row("Удалить аккаунт", Page.Profile, "delete-account", "удаление")
}
