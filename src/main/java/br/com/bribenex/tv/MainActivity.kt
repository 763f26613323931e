package br.com.bribenex.tv

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.bribenex.tv.data.PtvRepository
import br.com.bribenex.tv.databinding.ActivityMainBinding
import br.com.bribenex.tv.model.Canal
import br.com.bribenex.tv.player.PlayerActivity
import br.com.bribenex.tv.ui.CanalAdapter
import br.com.bribenex.tv.ui.GrupoAdapter

import kotlinx.coroutines.launch

/**
 * Tela inicial: carrega a lista de canais, permite busca e mostra a grade.
 * Ao tocar em um canal abre a PlayerActivity.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate; every other method reads it, so none of them may run before onCreate
     * assigns it.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * A null value means no group filter, so every channel passes the group check in filtrar.
     */
    private var grupoSelecionado: String? = null

    private val adapter = CanalAdapter { canal -> abrirPlayer(canal) }

    // Lista horizontal de grupos
    private val grupoAdapter = GrupoAdapter { grupo -> aoClicarGrupo(grupo) }

    /**
     * The full list from the last successful load. filtrar always derives the shown list from it,
     * so narrowing a search never loses channels. It stays empty until the first load succeeds.
     */
    private var canaisCompletos: List<Canal> = emptyList()
    /**
     * Kept raw; trimming and lowercasing happen only inside filtrar.
     */
    private var termoBusca: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Grade de 4 colunas quando ishd; senão, 2.
        val colunas = if (resources.getBoolean(R.bool.ishd)) 4 else 2
        binding.rvCanais.layoutManager = GridLayoutManager(this, colunas)
        binding.rvCanais.adapter = adapter

        binding.rvGrupos.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.rvGrupos.adapter = grupoAdapter

        // A pull-to-refresh repeats the whole load. carregarCanais hides the swipe container and
        // shows its own progress view instead.
        binding.swipeRefresh.setOnRefreshListener { carregarCanais() }

        binding.etBusca.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Refilters on every text change, combining the new term with the current group
            // selection.
            override fun afterTextChanged(s: Editable?) {
                termoBusca = s?.toString() ?: ""
                filtrar()
            }
        })

        carregarCanais()
    }

    /**
     * Shows only the progress view, then loads inside lifecycleScope, so the coroutine is
     * cancelled if the activity is destroyed. On failure only the error view appears and
     * canaisCompletos keeps the previous list, but that list stays hidden.
     */
    private fun carregarCanais() {
        binding.progress.visibility = View.VISIBLE
        binding.tvErro.visibility = View.GONE
        binding.swipeRefresh.visibility = View.GONE
        binding.rvGrupos.visibility = View.GONE
        // Clears the swipe spinner, since the separate progress view signals loading.
        binding.swipeRefresh.isRefreshing = false

        lifecycleScope.launch {
            runCatching { PtvRepository.carregarCanais() }
                .onSuccess { lista ->
                    canaisCompletos = lista
                    // Groups are rebuilt before filtering. grupoSelecionado is left as it was, so
                    // a selection made before a refresh still applies to the reloaded list.
                    configurarGrupos(lista)
                    filtrar()
                    mostrarLista()
                }
                .onFailure {
                    binding.progress.visibility = View.GONE
                    binding.tvErro.visibility = View.VISIBLE
                }
        }
    }

    /** Extrai os grupos únicos dos canais e atualiza a lista de grupos. */
    private fun configurarGrupos(canais: List<Canal>) {
        // Channels with a null grupo are dropped, duplicates removed and the rest sorted by
        // natural string order. For example, ["Notícias", null, "Esportes", "Notícias"] becomes
        // ["Esportes", "Notícias"].
        val grupos = canais.mapNotNull { it.grupo }
            .distinct()
            .sorted()
        grupoAdapter.substituir(grupos)
    }

    private fun mostrarLista() {
        binding.progress.visibility = View.GONE
        binding.tvErro.visibility = View.GONE
        binding.swipeRefresh.visibility = View.VISIBLE
        binding.rvGrupos.visibility = View.VISIBLE
        binding.swipeRefresh.isRefreshing = false
    }

    private fun aoClicarGrupo(grupo: String?) {
        grupoSelecionado = grupo
        filtrar()
    }

    /** Aplica o filtro de grupo + o texto digitado na busca. */
    private fun filtrar() {
        // For example, " ESP " becomes "esp", which matches a channel named "Canal Esporte" or one
        // whose group contains "esp".
        val termo = termoBusca.trim().lowercase()
        val filtrados = canaisCompletos.filter { canal ->
            val passaGrupo = grupoSelecionado == null || canal.grupo == grupoSelecionado
            val passaBusca = termo.isEmpty() ||
                    canal.nome.lowercase().contains(termo) ||
                    (canal.grupo ?: "").lowercase().contains(termo)
            passaGrupo && passaBusca
        }
        adapter.substituir(filtrados)
    }

    private fun abrirPlayer(canal: Canal) {
        try {
            // The URL and name travel as extras under PlayerActivity's own keys.
            val intent = Intent(
                this, PlayerActivity::class.java
            ).apply {
                putExtra(PlayerActivity.EXTRA_URL, canal.url)
                putExtra(PlayerActivity.EXTRA_NOME, canal.nome)
            }
            startActivity(intent)
        } catch (e: Exception) {
            // If startActivity throws, a toast shows the exception message instead of crashing the
            // activity.
            Toast.makeText(
                this, "Nao foi possivel abrir o player: ${e.message}", Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Runs after onCreate and on every return to this screen. The channel load has therefore
     * already started before this check. finish removes this screen, so Back from
     * AssinaturaActivity does not come back here.
     */
    override fun onResume() {
        super.onResume()
        // Toda vez que voltar pra tela, confirma a assinatura.
        // Se não for válida, redireciona pra AssinaturaActivity.
        if (!LicenseManager.isAssinaturaValida(this)) {
            startActivity(
                Intent(this, AssinaturaActivity::class.java)
            )
            finish()
        }
    }
}
