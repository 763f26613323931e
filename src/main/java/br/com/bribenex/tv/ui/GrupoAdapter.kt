/*
 * Lists group names and keeps at most one of them selected, highlighting it through isSelected and
 * reporting each change, possibly null, to the callback. substituir clears the selection along
 * with the list.
 */
package br.com.bribenex.tv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.bribenex.tv.R

class GrupoAdapter(
    private val aoSelecionar: (String?) -> Unit,
) : RecyclerView.Adapter<GrupoAdapter.ViewHolder>() {

    private var grupos: List<String> = emptyList()
    /**
     * Selection is matched by string value, so duplicate names in the list would all show as
     * selected.
     */
    private var selecionado: String? = null

    fun substituir(novosGrupos: List<String>) {
        grupos = novosGrupos
        selecionado = null
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_grupo, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(grupos[position])
    }

    override fun getItemCount(): Int = grupos.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvGrupo: TextView = view.findViewById(R.id.tvGrupo)

        fun bind(grupo: String) {
            tvGrupo.text = grupo
            // This is set on every bind so that a recycled row does not keep a highlight from an
            // earlier group.
            tvGrupo.isSelected = grupo == selecionado
            tvGrupo.setOnClickListener {
                // Clicar no grupo já selecionado desmarca (seleção passa a ser null).
                selecionado = if (selecionado == grupo) null else grupo
                // All rows redraw because the previously selected row's position is not tracked.
                // The callback then gets the updated value; for example, with "Filmes" selected, a
                // click on "Filmes" sends null.
                notifyDataSetChanged()
                aoSelecionar(selecionado)
            }
        }
    }
}
