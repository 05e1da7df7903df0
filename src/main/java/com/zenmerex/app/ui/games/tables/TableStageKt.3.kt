package com.zenmerex.app.ui.games.tables
