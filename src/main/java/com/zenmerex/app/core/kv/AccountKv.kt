package com.zenmerex.app.core.kv

import com.zenmerex.app.core.net.HttpException
import java.io.UnsupportedEncodingException

/** KV-пространство аккаунта владельца: чтение строк по префиксу и пакетная запись мутаций. */
interface AccountKv {
  @Throws(UnsupportedEncodingException::class)
  suspend fun list(prefix: String): List<KvRow>

  @Throws(HttpException::class)
  suspend fun mutate(mutations: List<KvMutation>): KvWrite

  companion object {
    /** Максимум мутаций в одном вызове [mutate]. */
    const val MUTATE_LIMIT = 100

    /** Размер страницы для [list]. */
    const val LIST_LIMIT = 1000
  }
}
