/*
 * Plays the stream URL passed in the launching intent with ExoPlayer and can send the same URL to
 * a DLNA TV. onCreate reads the URL and name, picks an HLS, DASH or progressive source, and adds a
 * listener that drives the loading spinner. The cast button works as a small state machine: with a
 * connected TV it offers to stop. Otherwise it starts a discovery dialog, unless one is already
 * running, then shows a picker, and a successful reproduzir stores the TV and tints the button.
 * Client results reach the UI through runOnUiThread, and the lifecycle callbacks pause, resume and
 * release the player.
 */
package br.com.bribenex.tv.player

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import br.com.bribenex.tv.R
import br.com.bribenex.tv.cast.DlnaClient
import br.com.bribenex.tv.cast.UpnpDispositivo

class PlayerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_NOME = "extra_nome"
    }

    private var player: ExoPlayer? = null
    private lateinit var playerView: PlayerView

    // Cast DLNA — a TV conectada (uma por vez) e a URL/nome da mídia atual
    private lateinit var dlnaClient: DlnaClient
    /**
     * A non-null value means casting is active. It is set only after reproduzir succeeds and is
     * cleared when the user confirms stopping.
     */
    private var tvConectada: UpnpDispositivo? = null
    private var urlAtual: String = ""
    private var nomeAtual: String = ""
    /**
     * Keeps a second discovery from starting while one runs. It is set in pesquisarTvs and cleared
     * in onFim, even when the dialog was cancelled.
     */
    private var pesquisandoTv = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.playerView)
        val progress = findViewById<View>(R.id.progressPlayer)
        val tvNome = findViewById<TextView>(R.id.tvCanalAtual)
        val btnCast = findViewById<ImageButton>(R.id.btnCast)
        dlnaClient = DlnaClient(this)

        // With no URL the activity finishes before the player is built, so player stays null and
        // the lifecycle methods' safe calls do nothing.
        val url = intent.getStringExtra(EXTRA_URL) ?: run {
            finish()
            return
        }
        val nome = intent.getStringExtra(EXTRA_NOME) ?: ""
        urlAtual = url
        nomeAtual = nome

        tvNome.text = nome
        tvNome.visibility = View.VISIBLE
        // The channel name overlay is shown for 4000 ms after opening, then hidden.
        tvNome.postDelayed({ tvNome.visibility = View.GONE }, 4000)

        progress.visibility = View.VISIBLE

        // Cross-protocol redirects let an http URL that redirects to https (or the reverse) still
        // load. DefaultDataSource hands http(s) URIs to this factory and handles other schemes
        // itself.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("BribenexTV/1.0")
            .setAllowCrossProtocolRedirects(true)
        val dataSourceFactory = DefaultDataSource.Factory(this, httpFactory)

        player = ExoPlayer.Builder(this).build().also { exo ->
            playerView.player = exo

            val uri = Uri.parse(url)
            val mediaSource = when {
                url.contains(".m3u8") -> HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri))
                url.contains(".mpd") -> DashMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri))
                else -> ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri))
            }

            exo.setMediaSource(mediaSource)
            exo.prepare()
            exo.playWhenReady = true

            exo.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        // The spinner shows while the stream buffers or rebuffers and hides when
                        // it is ready.
                        Player.STATE_BUFFERING -> progress.visibility = View.VISIBLE
                        Player.STATE_READY -> progress.visibility = View.INVISIBLE
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    super.onPlayerError(error)
                }
            })
        }

        // Controla o botão de Cast (pesquisa, transmite e encerra conforme o estado)
        btnCast.setOnClickListener { aoClicarCast() }
    }

    // ── Lógica do Cast (DLNA) ──────────────────────────────
    private fun aoClicarCast() {
        // Já transmitindo: oferece ENCERRAR
        tvConectada?.let { return confirmarEncerrar(it) }
        // Ainda não transmite e não está buscando: inicia a busca de TVs
        if (pesquisandoTv) return
        pesquisarTvs()
    }

    /** Busca as TVs dentro de um diálogo único e depois mostra a seleção. */
    private fun pesquisarTvs() {
        pesquisandoTv = true
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.cast_transmitir)
            .setMessage(R.string.cast_buscando)
            .setCancelable(true)
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .create()
        dialog.show()

        // A linked set keeps devices in discovery order and drops repeats by equals. The message
        // is redrawn only when add returns true and the dialog is still open.
        val encontrados = linkedSetOf<UpnpDispositivo>()
        dlnaClient.descobrir(
            onEncontrado = { d ->
                runOnUiThread {
                    if (encontrados.add(d) && dialog.isShowing)
                        dialog.setMessage(getString(R.string.cast_transmitir) + "\n\n" +
                            encontrados.joinToString("\n") { it.nome })
                }
            },
            onFim = {
                runOnUiThread {
                    pesquisandoTv = false
                    // If the user cancelled the search dialog, the picker is skipped. The flag
                    // above is already cleared, so the button can search again.
                    if (!dialog.isShowing) return@runOnUiThread
                    dialog.dismiss()
                    // A copy is passed, so later onEncontrado calls cannot change the list the
                    // picker indexes into.
                    mostrarSelecao(encontrados.toList())
                }
            }
        )
    }

    private fun mostrarSelecao(dispositivos: List<UpnpDispositivo>) {
        // An empty discovery ends with a toast instead of an empty picker.
        if (dispositivos.isEmpty()) {
            Toast.makeText(this, R.string.cast_nenhuma, Toast.LENGTH_LONG).show()
            return
        }
        val nomes = dispositivos.map { it.nome }
        AlertDialog.Builder(this)
            .setTitle(R.string.cast_selecionar)
            .setItems(nomes.toTypedArray()) { _, idx -> transmitirPara(dispositivos[idx]) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * On failure only a toast appears, and tvConectada keeps its previous value.
     */
    private fun transmitirPara(tv: UpnpDispositivo) = Thread {
        // reproduzir does HTTP, so it runs off the main thread, as descobrir does.
        val ok = dlnaClient.reproduzir(tv, urlAtual, nomeAtual)
        runOnUiThread {
            if (ok) {
                tvConectada = tv
                atualizarBotaoCast()
                Toast.makeText(this, getString(R.string.cast_transmitindo, tv.nome),
                    Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, R.string.cast_falhou, Toast.LENGTH_LONG).show()
            }
        }
    }.start()

    private fun confirmarEncerrar(tv: UpnpDispositivo) {
        AlertDialog.Builder(this)
            .setTitle(R.string.cast_parar)
            .setMessage(getString(R.string.cast_transmitindo, tv.nome))
            .setPositiveButton(R.string.cast_parar) { _, _ ->
                Thread { dlnaClient.parar(tv) }.start()
                // State is cleared at once without waiting for parar, whose outcome is not
                // checked, so the button returns to search mode right away.
                tvConectada = null
                atualizarBotaoCast()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Destaca o botão quando há TV conectada. */
    private fun atualizarBotaoCast() {
        val btn = findViewById<ImageButton>(R.id.btnCast)
        // Uses the primaria colour while a TV is connected and texto_primario otherwise.
        val cor = if (tvConectada != null) ContextCompat.getColor(this, R.color.primaria)
                  else ContextCompat.getColor(this, R.color.texto_primario)
        btn.setColorFilter(cor)
    }

    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, when playWhenReady is already true.
        player?.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        // Set to null after release so later onPause or onResume calls skip the released instance.
        player = null
    }
}
