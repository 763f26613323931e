/*
 * Opens PlayerActivity with a URL and a name and checks what the player requests from a local
 * MockWebServer, the name overlay, pause and resume, and the whole cast flow. The server logs
 * every path and answers .m3u8 with a one-segment HLS list, anything else with a short body. Cast
 * tests start a TvDlna, tap btnCast, wait in buscarTvs for the search dialog to be replaced by the
 * list or for a toast, pick an entry with escolher, then read the SOAP actions TvDlna recorded and
 * the button's tint.
 */
package br.com.bribenex.tv.player

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.media3.ui.PlayerView
import br.com.bribenex.tv.R
import br.com.bribenex.tv.cast.DlnaClient
import br.com.bribenex.tv.cast.UpnpDispositivo
import br.com.bribenex.tv.esperar
import java.io.StringReader
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import org.robolectric.shadows.ShadowToast
import org.xml.sax.InputSource
import stubs.TvDlna
import stubs.TvDlna.Companion.descricao

/** Jobs 12-15; the TV is the stand-in in stubs/, found through -Dssdp.address=127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    /**
     * Written on the server's threads and read on the test thread, hence a concurrent list.
     */
    private val pedidos = CopyOnWriteArrayList<String>()
    private val servidor = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                pedidos += request.path!!
                return if (request.path!!.contains(".m3u8")) MockResponse().setBody(HLS) else MockResponse().setBody("x")
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    private val url = "http://127.0.0.1:${servidor.port}"
    private var tv: TvDlna? = null

    @After
    fun parar() {
        servidor.shutdown()
        // Closing the TV frees UDP port 1900 for the next test's TvDlna.
        tv?.close()
    }

    /**
     * The default name contains & and <, so metadata built from it must be escaped to stay
     * parseable XML.
     */
    private fun abrir(endereco: String?, nome: String = "Canal & <Cia>") = Robolectric.buildActivity(
        PlayerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_URL, endereco).putExtra(PlayerActivity.EXTRA_NOME, nome)).setup()

    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun mensagem() = dialogo().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun btnCast(tela: Activity) = tela.findViewById<ImageButton>(R.id.btnCast)
    /**
     * Compared with equals, which for PorterDuffColorFilter checks colour and mode.
     */
    private fun tinta(tela: Activity, cor: Int) = PorterDuffColorFilter(ContextCompat.getColor(tela, cor), PorterDuff.Mode.SRC_ATOP)

    /** btnCast, the search to its end, and the dialog then shown. */
    private fun buscarTvs(tela: Activity): AlertDialog {
        // Cleared first so the wait below reacts only to a toast from this search.
        ShadowToast.reset()
        btnCast(tela).performClick()
        assertEquals(tela.getString(R.string.cast_buscando), mensagem())
        val busca = dialogo()
        // The search ends either by replacing the searching dialog with the list, checked by
        // identity, or by a toast when nothing answered.
        esperar { ShadowDialog.getLatestDialog() !== busca || ShadowToast.getLatestToast() != null }
        return dialogo()
    }

    private fun escolher(lista: AlertDialog, i: Int) =
        lista.listView.performItemClick(lista.listView.adapter.getView(i, null, lista.listView), i, 0)

    @Test
    fun tocaHlsDashOuArquivoPelaUrl() {
        // For HLS the wait is on the segment, which can only be requested after the playlist is
        // parsed; DASH and MP4 only need their own file requested.
        for ((caminho, esperado) in listOf("/canal.m3u8" to "/seg0.ts", "/canal.mpd" to "/canal.mpd", "/video.mp4" to "/video.mp4")) {
            val controle = abrir(url + caminho)
            esperar { esperado in pedidos }
            controle.pause().stop().destroy()
        }
        assertEquals("/canal.m3u8", pedidos[0])
    }

    @Test
    fun mostraONomePor4sPausaComATelaEFechaSemUrl() {
        val controle = abrir("$url/video.mp4")
        val tela = controle.get()
        val nome = tela.findViewById<TextView>(R.id.tvCanalAtual)
        assertEquals("Canal & <Cia>", nome.text.toString())
        assertEquals(View.VISIBLE, nome.visibility)
        // Advancing the looper clock 4 s runs the delayed hide of the channel name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000))
        assertEquals(View.GONE, nome.visibility)
        val player = tela.findViewById<PlayerView>(R.id.playerView).player!!
        controle.pause()
        assertFalse(player.playWhenReady)
        controle.resume()
        assertTrue(player.playWhenReady)

        assertTrue(abrir(null).get().isFinishing)
    }

    @Test
    fun buscaAsTvsOuAvisaQueNaoHaNenhuma() {
        val tela = abrir("$url/video.mp4").get()
        buscarTvs(tela)
        assertEquals(tela.getString(R.string.cast_nenhuma), ShadowToast.getTextOfLatestToast())

        tv = TvDlna("127.0.0.1")
        val lista = buscarTvs(tela)
        assertEquals("TV da Sala", lista.listView.adapter.getItem(0))
        assertEquals(1, lista.listView.adapter.count)
    }

    @Test
    fun transmiteParaATvEscolhida() {
        val tv = TvDlna("127.0.0.1").also { tv = it }
        // The query's & must survive both as the CurrentURI argument and inside the DIDL metadata.
        val video = "$url/video.mp4?a=1&b=2"
        val tela = abrir(video).get()
        escolher(buscarTvs(tela), 0)
        esperar { ShadowToast.getLatestToast() != null }

        assertEquals(listOf("SetAVTransportURI", "Play"), tv.acoes.map { it.nome })
        val uri = tv.acoes[0].argumentos
        assertEquals(video, uri["CurrentURI"])
        // Parsing would throw if the title's & or < had gone in unescaped; the title and res are
        // then read back.
        val didl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(InputSource(StringReader(uri["CurrentURIMetaData"])))
        assertEquals("Canal & <Cia>", didl.getElementsByTagName("dc:title").item(0).textContent)
        assertEquals(video, didl.getElementsByTagName("res").item(0).textContent)
        assertEquals(tela.getString(R.string.cast_transmitindo, "TV da Sala"), ShadowToast.getTextOfLatestToast())
        assertEquals(tinta(tela, R.color.primaria), btnCast(tela).colorFilter)
    }

    @Test
    fun tvQueRecusaAvisaFalhaEOProximoToqueBuscaDeNovo() {
        val tv = TvDlna("127.0.0.1").also { tv = it }
        // TvDlna refuses a URI that is not http or https, so SetAVTransportURI fails, Play is
        // never sent, and the next tap searches again instead of offering to stop.
        val tela = abrir("rtsp://127.0.0.1/canal").get()
        escolher(buscarTvs(tela), 0)
        esperar { ShadowToast.getLatestToast() != null }
        assertEquals(tela.getString(R.string.cast_falhou), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("SetAVTransportURI"), tv.acoes.map { it.nome })
        assertEquals("TV da Sala", buscarTvs(tela).listView.adapter.getItem(0))
    }

    @Test
    fun encerraATransmissaoAposConfirmar() {
        val tv = TvDlna("127.0.0.1").also { tv = it }
        val tela = abrir("$url/video.mp4").get()
        escolher(buscarTvs(tela), 0)
        esperar { btnCast(tela).colorFilter == tinta(tela, R.color.primaria) }
        btnCast(tela).performClick()
        // A tap while casting asks for confirmation, naming the TV; confirming sends Stop and
        // returns the tint to texto_primario.
        assertEquals(tela.getString(R.string.cast_transmitindo, "TV da Sala"), mensagem())
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        esperar { tv.acoes.any { it.nome == "Stop" } }
        assertEquals(tinta(tela, R.color.texto_primario), btnCast(tela).colorFilter)
    }

    @Test
    fun descricaoDaTvDefineNomeEUrlDeControle() {
        // Sala's URLBase becomes baseUrl and its control path is joined under it; Quarto's
        // absolute control URL is kept; Cozinha's relative one goes under the server's base; the
        // expected set has no entry for the description without friendlyName or the
        // RenderingControl one.
        tv = TvDlna("127.0.0.1",
            descricao("Sala", controle = "/ctl", urlBase = "{base}/tv/"),
            descricao("Quarto", controle = "http://10.0.0.9:8080/ctl"),
            descricao("Cozinha", controle = "controle"),
            descricao(null),
            descricao("Varanda", servico = "RenderingControl"))
        val base = tv!!.base
        val achados = CopyOnWriteArrayList<UpnpDispositivo>()
        var fim = false
        DlnaClient(RuntimeEnvironment.getApplication()).descobrir(onEncontrado = { achados += it }, onFim = { fim = true })
        esperar { fim }
        // A set, so the order of discovery does not matter.
        assertEquals(setOf(listOf("Sala", "$base/tv/", "$base/tv/ctl"), listOf("Quarto", base, "http://10.0.0.9:8080/ctl"),
            listOf("Cozinha", base, "$base/controle")), achados.map { listOf(it.nome, it.baseUrl, it.controlUrl) }.toSet())
    }

    private companion object {
        /**
         * An ended VOD list with one 4 s segment, so the player's next request is seg0.ts resolved
         * against the playlist's URL.
         */
        const val HLS = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:4.0,\nseg0.ts\n#EXT-X-ENDLIST\n"
    }
}
