package com.zenmerex.app.ui.people
