/*
 * Enumerates the app's actions and fixes for each constant the ActionOwner that owns it. The
 * comments group them into content and files, conversation, chat list and navigation, and platform
 * integrations. Several ids share one owner.
 */
package com.zenmerex.app.core.contracts

enum class ActionId(val owner: ActionOwner) {
    // Content/media and file boundaries.
    ResolveContent(ActionOwner.Content),
    /**
     * Producing attachments and thumbnails is owned by Media, while opening, saving, revealing,
     * copying and sharing are owned by Files.
     */
    MaterializeAttachment(ActionOwner.Media),
    Thumbnail(ActionOwner.Media),
    OpenAttachment(ActionOwner.Files),
    SaveAttachment(ActionOwner.Files),
    SaveAttachmentAs(ActionOwner.Files),
    RevealAttachment(ActionOwner.Files),
    CopyAttachment(ActionOwner.Files),
    ShareAttachment(ActionOwner.Files),
    OpenLink(ActionOwner.Links),

    // Conversation input, delivery and message changes.
    Reply(ActionOwner.Reply),
    SelectMessages(ActionOwner.Selection),
    CopyReadable(ActionOwner.Copy),
    CopyMarkdown(ActionOwner.Copy),
    ForwardMessages(ActionOwner.Forward),
    EditDraft(ActionOwner.Composer),
    RemoveDraftAttachment(ActionOwner.Composer),
    /**
     * Picking photos or files, taking photos, pasting and dropping attachments all share the
     * Import owner.
     */
    PickPhoto(ActionOwner.Import),
    PickFile(ActionOwner.Import),
    TakePhoto(ActionOwner.Import),
    PasteAttachments(ActionOwner.Import),
    DropAttachments(ActionOwner.Import),
    Dictate(ActionOwner.Dictation),
    RecordVoiceMessage(ActionOwner.VoiceMessage),
    Speak(ActionOwner.Speech),
    /**
     * Send, with its retry, cancel and schedule variants, and React are all owned by Delivery.
     */
    Send(ActionOwner.Delivery),
    RetrySend(ActionOwner.Delivery),
    CancelSend(ActionOwner.Delivery),
    ScheduleSend(ActionOwner.Delivery),
    React(ActionOwner.Delivery),
    EditMessage(ActionOwner.MessageChanges),
    DeleteForMe(ActionOwner.MessageChanges),
    DeleteForEveryone(ActionOwner.MessageChanges),

    // Chat list, navigation, workspace and read state.
    PinChat(ActionOwner.ChatList),
    MuteChat(ActionOwner.ChatList),
    ArchiveChat(ActionOwner.ChatList),
    RenameChat(ActionOwner.ChatList),
    OrganizeChats(ActionOwner.ChatList),
    /**
     * MarkUnread sits among the chat-list actions but is owned by Read, like MarkRead further
     * down.
     */
    MarkUnread(ActionOwner.Read),
    DeleteChat(ActionOwner.ChatList),
    BlockPerson(ActionOwner.ChatList),
    OpenChat(ActionOwner.Navigation),
    OpenSource(ActionOwner.Navigation),
    OpenProfile(ActionOwner.Navigation),
    OpenSettings(ActionOwner.Navigation),
    OpenSearch(ActionOwner.Navigation),
    OpenFolder(ActionOwner.Navigation),
    OpenTerminal(ActionOwner.Navigation),
    GoBack(ActionOwner.Navigation),
    GoForward(ActionOwner.Navigation),
    /**
     * Pane, tab and window actions belong to Workspace, apart from the Navigation ids above that
     * open screens or go back and forward.
     */
    OpenPane(ActionOwner.Workspace),
    OpenTab(ActionOwner.Workspace),
    OpenWindow(ActionOwner.Workspace),
    MovePane(ActionOwner.Workspace),
    MoveTab(ActionOwner.Workspace),
    ClosePane(ActionOwner.Workspace),
    /**
     * RestoreChatState is the only id owned by State.
     */
    RestoreChatState(ActionOwner.State),
    MarkRead(ActionOwner.Read),

    // Platform and other-app integrations.
    ShowNotification(ActionOwner.Notifications),
    DismissNotification(ActionOwner.Notifications),
    PickRecipient(ActionOwner.Recipients),
    ReceiveShare(ActionOwner.Share),
}
