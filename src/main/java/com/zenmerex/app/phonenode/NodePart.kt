package com.zenmerex.app.phonenode

/** Один скачиваемый компонент узла: что это и откуда брать. */
data class NodePart(val name: String, val version: String, val source: NodeSource)
