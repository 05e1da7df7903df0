/*
 * Holds an id with an optional name and optional photo string.
 */
package com.zenmerex.app.ui.people

class MyFace(val id: String, val name: String?, val photo: String?)
