package com.zenmerex.app.notify

// Правило показа баннера «подключите фоновую привязку»: есть личные чаты,
// привязка выключена и баннер не закрыт.
object BackgroundLinkOffer {
    // Ключ флага «не показывать больше».
    const val DISMISSED_KEY = "people.backgroundLinkOffer.dismissed"

    /**
     * A zero or negative chat count hides the banner whatever the other flags say.
     */
    fun shown(
        personalChats: Int,
        backgroundLink: Boolean,
        dismissed: Boolean,
    ): Boolean = personalChats > 0 && !backgroundLink && !dismissed
}
