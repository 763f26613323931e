/*
 * Shows channels in a RecyclerView, each row with its name, group and an optional logo loaded
 * through Coil, and passes the tapped channel to the callback given at construction. The bind step
 * reads channels by position from a single list field that substituir swaps out.
 */
package br.com.bribenex.tv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.bribenex.tv.R
import br.com.bribenex.tv.model.Canal

import coil.Coil
import coil.request.ImageRequest

/**
 * Lista de canais. substituir() troca a lista inteira e redesenha tudo com notifyDataSetChanged.
 */
class CanalAdapter(
    private val aoClicar: (Canal) -> Unit,
) : RecyclerView.Adapter<CanalAdapter.ViewHolder>() {

    private var canais: List<Canal> = emptyList()

    fun substituir(novaLista: List<Canal>) {
        // The caller's list is kept by reference, so changing it later without calling substituir
        // again leaves the adapter's count and rows out of step.
        canais = novaLista
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_canal, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position indexes straight into canais, which is valid only while getItemCount reports
        // the same list's size.
        holder.bind(canais[position])
    }

    override fun getItemCount(): Int = canais.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivLogo: ImageView = view.findViewById(R.id.ivLogo)
        private val tvNome: TextView = view.findViewById(R.id.tvNome)
        private val tvGrupo: TextView = view.findViewById(R.id.tvGrupo)

        fun bind(canal: Canal) {
            tvNome.text = canal.nome
            tvGrupo.text = canal.grupo
            if (canal.logo != null) {
                Coil.imageLoader(ivLogo.context).enqueue(
                    ImageRequest.Builder(ivLogo.context).data(canal.logo).target(ivLogo).build()
                )
            } else {
                // Recycled rows can still show the previous channel's logo, so a channel with no
                // logo clears the image instead of leaving it.
                ivLogo.setImageDrawable(null)
            }
            // The listener is set again on every bind so that it captures this row's current
            // channel, not one from before the view was recycled.
            itemView.setOnClickListener { aoClicar(canal) }
        }
    }
}
