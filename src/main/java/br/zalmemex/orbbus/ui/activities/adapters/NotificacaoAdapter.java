/*
 * RecyclerView adapter over stored notifications. Each row shows the title and message in a stock
 * two-line layout, with the title in bold until visualizado is true, and a tap opens
 * DetalheNotificacaoActivity with the row's _id. setList swaps the whole list and rebinds every
 * row.
 */
package br.zalmemex.orbbus.ui.activities.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.zalmemex.orbbus.models.Notificacao;
import br.zalmemex.orbbus.ui.activities.DetalheNotificacaoActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Linhas das notificações: título e mensagem, com o título em negrito enquanto não visualizada.
 */
public class NotificacaoAdapter extends RecyclerView.Adapter<NotificacaoAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * Starts as an empty list so getItemCount works before setList is called.
     */
    private List<Notificacao> mList = new ArrayList<>();

    public NotificacaoAdapter(Context context) {
        mContext = context;
    }

    public void setList(List<Notificacao> list) {
        // The caller's list is kept by reference, not copied, and every row is rebound.
        mList = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Notificacao notificacao = mList.get(position);
        holder.titulo.setText(notificacao.titulo);
        // The typeface is set in both cases because a recycled holder keeps the style of the row
        // it showed before.
        holder.titulo.setTypeface(null, notificacao.visualizado ? Typeface.NORMAL : Typeface.BOLD);
        holder.mensagem.setText(notificacao.mensagem);
        // Each bind sets a new listener that captures this row's notification, so a recycled view
        // never opens the notification it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, DetalheNotificacaoActivity.class);
                intent.putExtra("_id", notificacao._id);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titulo;
        final TextView mensagem;

        ViewHolder(View itemView) {
            super(itemView);
            titulo = itemView.findViewById(android.R.id.text1);
            mensagem = itemView.findViewById(android.R.id.text2);
        }
    }
}
