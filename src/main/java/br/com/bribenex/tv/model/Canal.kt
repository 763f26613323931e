package br.com.bribenex.tv.model

/** Um canal de TV vindo da lista M3U. */
data class Canal(
    val nome: String,          // título exibido
    val url: String,           // endereço de transmissão
    val logo: String?,         // URL do logotipo
    val grupo: String?,        // group-title
    val tvgId: String?,        // identificador da grade de programação
    val tvgChNo: Int?,         // número do canal
)
