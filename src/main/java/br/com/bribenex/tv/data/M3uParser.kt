/*
 * Turns Extended M3U text into a list of Canal by scanning trimmed lines in order. Each #EXTINF
 * line becomes a pending ExtInf, and the next line that is not a directive consumes it. A channel
 * is produced only when that line is an http or https URL.
 */
package br.com.bribenex.tv.data

import br.com.bribenex.tv.model.Canal

/** Interpreta uma lista M3U no formato "Extended M3U". */
object M3uParser {

    fun parse(conteudo: String): List<Canal> {
        val canais = mutableListOf<Canal>()
        var extInf: ExtInf? = null

        conteudo.lines().forEach { bruto ->
            val linha = bruto.trim()
            // Blank lines and the header are skipped without clearing pending metadata.
            if (linha.isEmpty() || linha.startsWith("#EXTM3U")) return@forEach

            when {
                // A second #EXTINF before any URL replaces the first.
                linha.startsWith("#EXTINF") -> extInf = parseExtInf(linha)
                linha.startsWith("#") -> Unit // outras diretivas (#EXTGRP, #EXT-X-…) são ignoradas
                else -> {
                    val inf = extInf
                    // URL lines without a preceding #EXTINF are dropped.
                    if (inf != null && (linha.startsWith("http://") || linha.startsWith("https://"))) {
                        canais += Canal(
                            nome = inf.nome,
                            url = linha,
                            logo = inf.logo,
                            grupo = inf.grupo,
                            tvgId = inf.tvgId,
                            tvgChNo = inf.tvgChNo,
                        )
                    }
                    // Reset even when the line was rejected, so each #EXTINF yields at most one
                    // channel.
                    extInf = null
                }
            }
        }
        return canais
    }

    /**
     * Interpreta a linha de metadados "#EXTINF:-1 tvg-logo="…" tvg-id="…"
     * tvg-chno="…" group-title="…",NOME DO CANAL".
     */
    private fun parseExtInf(linha: String): ExtInf {
        val atributos = mutableMapOf<String, String>()
        // For example, group-title="News" captures the key group-title with the value News. A
        // repeated key keeps its last value.
        val regex = Regex("""(\w[\w-]*)="([^"]*)"""")
        for (m in regex.findAll(linha)) {
            atributos[m.groupValues[1]] = m.groupValues[2]
        }
        // O nome é o que vem depois da última vírgula (após os atributos entre aspas).
        val nome = linha.substringAfterLast(',', linha).trim()
        return ExtInf(
            nome = nome,
            logo = atributos["tvg-logo"].orEmpty().takeIf { it.isNotBlank() },
            grupo = atributos["group-title"].orEmpty().takeIf { it.isNotBlank() },
            tvgId = atributos["tvg-id"].orEmpty().takeIf { it.isNotBlank() },
            tvgChNo = atributos["tvg-chno"]?.toIntOrNull(),
        )
    }

    private data class ExtInf(
        val nome: String,
        val logo: String?,
        val grupo: String?,
        val tvgId: String?,
        val tvgChNo: Int?,
    )
}
