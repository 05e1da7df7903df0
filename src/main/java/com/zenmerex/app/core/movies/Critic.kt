package com.zenmerex.app.core.movies

/** A critic's score for a film, with where it came from and the day it was given. */
data class Critic(val source: String, val score: String, val day: String)
