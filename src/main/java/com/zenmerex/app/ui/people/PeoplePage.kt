/*
 * Lists seven People pages; Chats is first, so its ordinal is zero.
 */
package com.zenmerex.app.ui.people

enum class PeoplePage { Chats, NewMessage, NewGroup, Profile, Account, Settings, Blocked }
