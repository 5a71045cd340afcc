/*
 * RecyclerView adapter that shows each reservation as the route name above a detail line with
 * date, passenger and GID. addAll replaces the contents of the list given to the constructor and
 * rebinds every row.
 */
package br.zalmemex.orbbus.ui.activities.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.zalmemex.orbbus.models.Reserva;

import java.util.List;

/**
 * Linhas das reservas: nome da rota, data, passageiro e GID.
 */
public class ReservasAdapter extends RecyclerView.Adapter<ReservasAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * The list passed in is used directly, so addAll changes the caller's list as well.
     */
    private final List<Reserva> mList;

    public ReservasAdapter(Context context, Activity activity, List<Reserva> list) {
        mContext = context;
        mList = list;
    }

    /**
     * A lista passa a mostrar exatamente estas reservas.
     */
    public void addAll(List<Reserva> reservas) {
        mList.clear();
        mList.addAll(reservas);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Reserva reserva = mList.get(position);
        // When nomePassageiro is null, nomeSolicitante is shown instead.
        String passageiro = reserva.nomePassageiro != null ? reserva.nomePassageiro : reserva.nomeSolicitante;
        // The 'T' of the server date-time becomes a space, so "...T08:30:00" shows as "...
        // 08:30:00"; a null date shows as empty text.
        String data = reserva.dataReserva == null ? "" : reserva.dataReserva.replace('T', ' ');
        holder.rota.setText(reserva.nomeRota);
        // The date and the passenger share text2 on two lines; the number after "GID" comes from
        // the re field.
        holder.detalhe.setText(data + "\n" + passageiro + " - GID " + reserva.re);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView rota;
        final TextView detalhe;

        ViewHolder(View itemView) {
            super(itemView);
            rota = itemView.findViewById(android.R.id.text1);
            detalhe = itemView.findViewById(android.R.id.text2);
        }
    }
}
