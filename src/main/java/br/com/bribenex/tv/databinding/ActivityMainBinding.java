/*
 * Inflates activity_main without a parent and looks up its six views by id once, in the
 * constructor, so callers read them as final fields and place getRoot() on screen themselves.
 */
package br.com.bribenex.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.bribenex.tv.R;

/** Written by hand in place of the class that view binding would generate from activity_main. */
public final class ActivityMainBinding {
    private final LinearLayout rootView;
    public final EditText etBusca;
    public final RecyclerView rvGrupos;
    public final SwipeRefreshLayout swipeRefresh;
    public final RecyclerView rvCanais;
    public final ProgressBar progress;
    public final TextView tvErro;

    private ActivityMainBinding(View root) {
        // Throws ClassCastException if the layout's root element is not a LinearLayout.
        rootView = (LinearLayout) root;
        // An id the layout lacks leaves its field null rather than failing here.
        etBusca = root.findViewById(R.id.etBusca);
        rvGrupos = root.findViewById(R.id.rvGrupos);
        swipeRefresh = root.findViewById(R.id.swipeRefresh);
        rvCanais = root.findViewById(R.id.rvCanais);
        progress = root.findViewById(R.id.progress);
        tvErro = root.findViewById(R.id.tvErro);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // A null parent skips attaching, and the root's layout_ attributes are not turned into
        // LayoutParams here.
        return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }
}
