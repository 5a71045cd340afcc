/*
 * ArrayAdapter of routes in a two-line row, with the name on top and the times and status label
 * below. newAdd and newAddAll skip any route already listed with the same id and name. getRoutes
 * copies the current items, and refreshSharedPreferences removes concluded routes when the "opc1"
 * setting is on.
 */
package br.zalmemex.orbbus.ui.activities.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import br.zalmemex.orbbus.models.Rota;

import java.util.ArrayList;
import java.util.List;

/**
 * Linhas da lista de rotas: nome, horários e situação.
 */
public class RouteAdapter extends ArrayAdapter<Rota> {

    /**
     * The index is the status value: 0 gives "Aguardando início" and 4 gives "Sem programação".
     */
    private static final String[] SITUACOES = {"Aguardando início", "Em execução", "Concluída",
            "Cancelada", "Sem programação"};

    public RouteAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<Rota>());
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The row is inflated here only when no recycled view is given, because this override does
        // not call super.getView.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        Rota rota = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(rota.nome);
        String detalhe = "";
        // When both times are empty, text2 stays blank and the status is hidden as well; when only
        // one time is missing, that time prints as "null".
        if (!TextUtils.isEmpty(rota.horaInicio) || !TextUtils.isEmpty(rota.horaTermino)) {
            detalhe = rota.horaInicio + " - " + rota.horaTermino;
            // A status out of range, such as -1 or 5, shows only the times.
            if (rota.status >= 0 && rota.status < SITUACOES.length) {
                detalhe += "   " + SITUACOES[rota.status];
            }
        }
        ((TextView) view.findViewById(android.R.id.text2)).setText(detalhe);
        return view;
    }

    public void clearAll() {
        clear();
    }

    /**
     * Acrescenta a rota somente se ela ainda não estiver na lista.
     */
    public void newAdd(Rota rota) {
        for (Rota atual : getRoutes()) {
            // Duplicates are matched on id and nome together; TextUtils.equals treats two null
            // names as equal.
            if (atual.id == rota.id && TextUtils.equals(atual.nome, rota.nome)) return;
        }
        add(rota);
    }

    public void newAddAll(List<Rota> rotas) {
        for (Rota rota : rotas) {
            newAdd(rota);
        }
    }

    /**
     * As rotas exibidas agora.
     */
    public List<Rota> getRoutes() {
        List<Rota> rotas = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            rotas.add(getItem(i));
        }
        return rotas;
    }

    /**
     * Relê a configuração: com "opc1" as rotas concluídas saem da lista.
     */
    public void refreshSharedPreferences() {
        SharedPreferences preferences = getContext().getSharedPreferences("configuracao", Context.MODE_PRIVATE);
        // With opc1 off nothing is restored, so routes removed earlier stay out until they are
        // added again.
        if (!preferences.getBoolean("opc1", false)) return;
        // The loop runs over the copy made by getRoutes, so removing from the adapter inside it
        // does not disturb the iteration.
        for (Rota rota : getRoutes()) {
            if (rota.status == Rota.ROTA_CONCLUIDA) {
                remove(rota);
            }
        }
    }
}
