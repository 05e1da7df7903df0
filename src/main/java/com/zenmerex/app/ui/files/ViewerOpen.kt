package com.zenmerex.app.ui.files

// A request to open a viewer over a list of files, starting at one of them
class ViewerOpen(val targets: List<FileTarget>, val start: Int)
