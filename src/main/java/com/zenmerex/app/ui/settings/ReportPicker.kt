package com.zenmerex.app.ui.settings

// Действия выбора вложения для отчёта: из медиатеки и из файла (файловый выбор может отсутствовать).
class ReportPicker(
    val media: () -> Unit,
    val file: (() -> Unit)?,
)
