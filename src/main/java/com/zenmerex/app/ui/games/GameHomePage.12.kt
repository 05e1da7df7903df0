package com.zenmerex.app.ui.games
