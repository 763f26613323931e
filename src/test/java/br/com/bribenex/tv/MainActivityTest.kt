/*
 * Drives MainActivity against a fixed M3U playlist served over HTTPS, reading its group list and
 * channel grid by binding adapter items directly instead of laying the lists out. carregar queues
 * the playlist before creating the activity, because loading starts in create, and returns once
 * the progress bar is gone. Tests then click groups, type searches, fire the refresh listener or
 * tap a channel and compare channel names; the last two call M3uParser and PtvRepository alone.
 */
package br.com.bribenex.tv

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.bribenex.tv.data.M3uParser
import br.com.bribenex.tv.data.PtvRepository
import br.com.bribenex.tv.model.Canal
import br.com.bribenex.tv.player.PlayerActivity
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Jobs 7-11. PtvRepository.URL_LISTA is served from this machine: the test JVM's hosts file maps
 * lista.example to 127.0.0.1, where a server with a certificate for it that this test trusts listens.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val servidor = MockWebServer()

    @Before
    fun iniciar() {
        val certificado = HeldCertificate.Builder().addSubjectAlternativeName("lista.example").build()
        // The false is MockWebServer's tunnelProxy flag: it serves HTTPS itself rather than acting
        // as a CONNECT proxy.
        servidor.useHttps(HandshakeCertificates.Builder().heldCertificate(certificado).build().sslSocketFactory(), false)
        // Process-wide: every HttpsURLConnection created later in this JVM trusts only this
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificado.certificate).build().sslSocketFactory())
        // Port 443 lets an https URL with no port reach it; @After shuts it down so the next test
        // can bind the port again.
        servidor.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    @After
    fun parar() = servidor.shutdown()

    private fun carregar(): MainActivity {
        servidor.enqueue(MockResponse().setBody(LISTA))
        // Behind the subscription check: created, never resumed.
        val tela = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(View.VISIBLE, tela.findViewById<View>(R.id.progress).visibility)
        esperar { tela.findViewById<View>(R.id.progress).visibility == View.GONE }
        return tela
    }

    /** Binds each item of the list through its adapter and gives the views. */
    private fun itens(lista: RecyclerView): List<View> {
        @Suppress("UNCHECKED_CAST")
        val adapter = lista.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // View type 0 is used for every position, and binding happens outside any layout pass, so
        // all items are produced, not only those that would fit on screen.
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(lista, 0).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }

    private fun texto(v: View, id: Int) = v.findViewById<TextView>(id).text?.toString()
    private fun canais(tela: MainActivity) = itens(tela.findViewById(R.id.rvCanais)).map { texto(it, R.id.tvNome) }
    /**
     * first throws if no group has that name; each call binds fresh views, so selection reflects
     * the adapter's current state.
     */
    private fun grupo(tela: MainActivity, nome: String) =
        itens(tela.findViewById(R.id.rvGrupos)).first { texto(it, R.id.tvGrupo) == nome }

    @Test
    fun mostraOsCanaisTocaveisEmDuasColunas() {
        val tela = carregar()
        val grade = tela.findViewById<RecyclerView>(R.id.rvCanais)
        // Rádio's rtmp entry is dropped, playlist order is kept, and a channel without group-title
        // shows an empty group, mapped here to null.
        assertEquals(listOf("Globo News" to "Notícias", "ESPN" to "Esportes", "Canal Livre" to null),
            itens(grade).map { texto(it, R.id.tvNome) to texto(it, R.id.tvGrupo)?.ifEmpty { null } })
        assertEquals(2, (grade.layoutManager as GridLayoutManager).spanCount)
        assertEquals(View.VISIBLE, tela.findViewById<View>(R.id.swipeRefresh).visibility)
        assertEquals(View.GONE, tela.findViewById<View>(R.id.tvErro).visibility)
    }

    @Test
    @Config(qualifiers = "large")
    fun telaGrandeTemQuatroColunas() {
        val grade = carregar().findViewById<RecyclerView>(R.id.rvCanais)
        assertEquals(4, (grade.layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun erroDoServidorMostraSoOErro() {
        // No progress wait here: the error path is detected by tvErro appearing, after which
        // progress, channels and groups must all be hidden.
        servidor.enqueue(MockResponse().setResponseCode(500))
        val tela = Robolectric.buildActivity(MainActivity::class.java).create().get()
        esperar { tela.findViewById<View>(R.id.tvErro).visibility == View.VISIBLE }
        assertEquals(View.GONE, tela.findViewById<View>(R.id.progress).visibility)
        assertEquals(View.GONE, tela.findViewById<View>(R.id.swipeRefresh).visibility)
        assertEquals(View.GONE, tela.findViewById<View>(R.id.rvGrupos).visibility)
    }

    @Test
    fun grupoFiltraEUmSegundoToqueLimpa() {
        val tela = carregar()
        // Esportes comes before Notícias although the playlist lists Notícias first, and Canal
        // Livre's absent group adds no entry.
        assertEquals(listOf("Esportes", "Notícias"), itens(tela.findViewById(R.id.rvGrupos)).map { texto(it, R.id.tvGrupo) })
        grupo(tela, "Esportes").performClick()
        assertEquals(listOf("ESPN"), canais(tela))
        assertTrue(grupo(tela, "Esportes").isSelected)
        grupo(tela, "Esportes").performClick()
        assertEquals(listOf("Globo News", "ESPN", "Canal Livre"), canais(tela))
    }

    @Test
    fun buscaPorNomeOuGrupoComOGrupo() {
        val tela = carregar()
        val busca = tela.findViewById<TextView>(R.id.etBusca)
        // Matches ESPN although padded and lower-case, so the query is trimmed and compared
        // without case.
        busca.text = "  espn "
        assertEquals(listOf("ESPN"), canais(tela))
        // NOTÍ matches Globo News through its group Notícias, so search covers group names and
        // lowercases accented letters too.
        busca.text = "NOTÍ"
        assertEquals(listOf("Globo News"), canais(tela))
        // Group and search combine: Esportes holds no channel matching NOTÍ, so the grid empties.
        grupo(tela, "Esportes").performClick()
        assertEquals(emptyList<String>(), canais(tela))
    }

    @Test
    fun puxarRecarregaEReaplicaGrupoEBusca() {
        val tela = carregar()
        grupo(tela, "Esportes").performClick()
        tela.findViewById<TextView>(R.id.etBusca).text = "espn"
        servidor.enqueue(MockResponse().setBody(LISTA + "#EXTINF:-1 group-title=\"Esportes\",ESPN 2\nhttp://127.0.0.1/espn2.m3u8\n"))
        // SwipeRefreshLayout offers no public call to fire its listener, so the next lines read
        // the private mListener field and call onRefresh as a pull would.
        val puxar = tela.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(puxar) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // requestCount 2 makes sure the second load happened, not just that the first one's
        // progress bar stayed hidden.
        esperar { servidor.requestCount == 2 && tela.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals(listOf("ESPN", "ESPN 2"), canais(tela))
    }

    @Test
    fun toqueNoCanalAbreOPlayer() {
        val tela = carregar()
        itens(tela.findViewById(R.id.rvCanais))[1].performClick()
        val intent = shadowOf(tela).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("https://127.0.0.1/espn.m3u8", intent.getStringExtra("extra_url"))
        assertEquals("ESPN", intent.getStringExtra("extra_nome"))
    }

    @Test
    fun parserLeAtributosENomeEDescartaOQueNaoToca() {
        val canais = M3uParser.parse("""
            #EXTM3U
            #EXTINF:-1 tvg-id="g1" tvg-chno="7" tvg-logo="http://logo/g1.png" group-title="Filmes, Séries",Cine, HD
            http://a/cine
            #EXTINF:-1,Sem URL
            #EXTINF:-1,Substituto
            https://a/sub
            #EXTINF:-1,Radio
            rtmp://a/radio
            http://a/orfao
        """.trimIndent())
        // The name is the text after the last comma while quoted attributes may hold commas; an
        // EXTINF with no URL, the rtmp entry and the URL with no EXTINF are dropped; tvg-chno
        // becomes the Int 7.
        assertEquals(listOf(
            Canal("HD", "http://a/cine", "http://logo/g1.png", "Filmes, Séries", "g1", 7),
            Canal("Substituto", "https://a/sub", null, null, null, null)), canais)
        // Blank tvg-id, unparseable tvg-chno and empty logo and group all become null.
        assertEquals(Canal("X", "http://x", null, null, null, null),
            M3uParser.parse("#EXTINF:-1 tvg-id=\" \" tvg-chno=\"abc\" tvg-logo=\"\" group-title=\"\",X\nhttp://x").single())
    }

    @Test
    fun repositorioSegueRedirecionamentoDeHttpsParaHttp() {
        val http = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        http.enqueue(MockResponse().setBody(LISTA))
        servidor.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "http://127.0.0.1:${http.port}/canais.m3u"))
        try {
            // 3 is LISTA's playable channel count, so the body came from the plain-HTTP server
            // reached through the 302.
            assertEquals(3, runBlocking { PtvRepository.carregarCanais() }.size)
            assertEquals("/canais.m3u", http.takeRequest().path)
        } finally {
            http.shutdown()
        }
    }

    private companion object {
        val LISTA = """
            #EXTM3U
            #EXTINF:-1 tvg-id="gn" group-title="Notícias",Globo News
            http://127.0.0.1/globonews.m3u8
            #EXTINF:-1 group-title="Esportes" tvg-logo="",ESPN
            https://127.0.0.1/espn.m3u8
            #EXTINF:-1,Canal Livre
            http://127.0.0.1/livre.mp4
            #EXTINF:-1 group-title="Esportes",Rádio
            rtmp://127.0.0.1/radio
        """.trimIndent() + "\n"
    }
}
