package com.zenmerex.app.ui.movies
