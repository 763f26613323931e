package br.com.bribenex.tv.data

import br.com.bribenex.tv.model.Canal
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Busca e interpreta a lista da Bribenex TV. */
object PtvRepository {

    /** URL da lista M3U. */
    const val URL_LISTA =
        "https://lista.example/canais.m3u"

    /**
     * Blocking socket I/O, hence the IO dispatcher.
     */
    suspend fun carregarCanais(): List<Canal> = withContext(Dispatchers.IO) {
        M3uParser.parse(baixar(URL_LISTA))
    }

    /** Baixa o conteúdo, seguindo redirecionamentos indicados no cabeçalho Location. */
    private fun baixar(urlString: String): String {
        val conexao = URL(urlString).openConnection() as HttpURLConnection
        try {
            // Timeouts must be set before responseCode, which sends the request.
            conexao.connectTimeout = 15_000
            conexao.readTimeout = 60_000
            conexao.instanceFollowRedirects = true
            conexao.setRequestProperty("User-Agent", "BribenexTV/1.0")

            val codigo = conexao.responseCode
            if (codigo in 200..299) {
                // The body is always decoded as UTF-8, whatever charset the server declares.
                return conexao.inputStream.bufferedReader(StandardCharsets.UTF_8).readText()
            }
            // Segue a URL de redirecionamento, se houver.
            val destino = conexao.getHeaderField("Location")
                ?: throw RuntimeException("HTTP $codigo")
            // The inner download finishes before this connection's finally disconnects it.
            return baixar(destino)
        } finally {
            conexao.disconnect()
        }
    }
}
