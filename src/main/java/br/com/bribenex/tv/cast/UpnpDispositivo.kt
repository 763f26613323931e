package br.com.bribenex.tv.cast

/**
 * Representa uma TV/renderer descoberta na rede pelo cliente DLNA.
 * nome vem do <friendlyName> da descrição; controlUrl é a URL de controle do
 * serviço AVTransport; baseUrl é a base usada para resolver paths relativos.
 */
data class UpnpDispositivo(
    val nome: String,
    val baseUrl: String,
    val controlUrl: String
) {
    override fun toString(): String = nome
}
