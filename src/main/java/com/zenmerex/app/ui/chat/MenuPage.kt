package com.zenmerex.app.ui.chat

// Which page the message menu shows.
internal enum class MenuPage { Table, Column, Row }
