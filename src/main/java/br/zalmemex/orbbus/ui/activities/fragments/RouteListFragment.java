/*
 * Shows the routes in a list that the activity narrows by status and direction through
 * applyFilter, and that a toolbar SearchView narrows by accent-free, lowercase name. applyFilter
 * always rebuilds from the whole route list held by the fragment tagged "data". A search works on
 * a snapshot of the rows taken at its first keystroke. Tapping a row opens MapsActivity for that
 * route.
 */
package br.zalmemex.orbbus.ui.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import br.zalmemex.orbbus.R;
import br.zalmemex.orbbus.models.Rota;
import br.zalmemex.orbbus.ui.activities.MapsActivity;
import br.zalmemex.orbbus.ui.activities.adapters.RouteAdapter;

import java.text.Normalizer;
import java.util.List;

/**
 * Lista de rotas da tela principal. O filtro de situação e sentido parte de todas as rotas
 * guardadas no RetainedFragment; a busca filtra pelo nome as rotas exibidas.
 */
public class RouteListFragment extends ListFragment implements SearchView.OnQueryTextListener {

    /**
     * Rotas exibidas quando a busca começou; voltam à lista quando a busca é apagada.
     */
    private List<Rota> mBeforeSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never called for the fragment; the search item
        // itself must come from a menu the activity inflated.
        setHasOptionsMenu(true);
        setListAdapter(new RouteAdapter(requireContext()));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // No menu is inflated here: if there is no action_search item whose action view is a
        // SearchView, search is simply not wired.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null && searchItem.getActionView() instanceof SearchView) {
            ((SearchView) searchItem.getActionView()).setOnQueryTextListener(this);
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        Rota rota = getAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), MapsActivity.class);
        intent.putExtra("rota", rota);
        intent.putExtra("flagCalibrada", rota.flagCalibrada);
        startActivity(intent);
    }

    /**
     * Mantém as rotas da situação e do sentido pedidos; -1 e 0 significam todas.
     */
    public void applyFilter(int status, int sentido) {
        RetainedFragment data = (RetainedFragment) requireFragmentManager().findFragmentByTag("data");
        RouteAdapter adapter = getAdapter();
        // The list is cleared before the lookup, so a missing data fragment leaves it empty.
        // Example: status -1 and sentido 2 keep every route whose sentido is 2.
        adapter.clear();
        if (data == null) return;
        for (Rota rota : data.getRotas()) {
            if ((status == -1 || rota.status == status) && (sentido == 0 || rota.sentido == sentido)) {
                adapter.add(rota);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        RouteAdapter adapter = getAdapter();
        // Taken once per search, so each keystroke filters the rows shown when the search began,
        // not the rows the previous keystroke left.
        if (mBeforeSearch == null) {
            mBeforeSearch = adapter.getRoutes();
        }
        // NFD splits accented letters and the regex drops the marks, so "Praça" becomes "praca"; a
        // null query counts as empty.
        String query = Normalizer.normalize(newText == null ? "" : newText, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
        adapter.clear();
        for (Rota rota : mBeforeSearch) {
            if (rota.getNomeNormalized().contains(query)) {
                adapter.add(rota);
            }
        }
        // An empty query matches every name and so restores the whole snapshot; dropping it makes
        // the next search take a fresh one.
        if (query.isEmpty()) {
            mBeforeSearch = null;
        }
        return true;
    }

    private RouteAdapter getAdapter() {
        return (RouteAdapter) getListAdapter();
    }
}
