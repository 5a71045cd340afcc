/*
 * Shows one stored notification, given by the int extra "_id", and marks it as seen.
 */
package br.zalmemex.orbbus.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.zalmemex.orbbus.R;
import br.zalmemex.orbbus.database.NotificacaoRepo;
import br.zalmemex.orbbus.models.Notificacao;

public class DetalheNotificacaoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhe_notificacao);

        NotificacaoRepo repo = new NotificacaoRepo(this);
        // Without the extra, id 0 is looked up.
        Notificacao notificacao = repo.selectById(getIntent().getIntExtra("_id", 0));
        // With no matching row the layout stays blank and nothing is marked as seen.
        if (notificacao == null) return;

        ((TextView) findViewById(R.id.titulo)).setText(notificacao.titulo);
        ((TextView) findViewById(R.id.mensagem)).setText(notificacao.mensagem);
        ((TextView) findViewById(R.id.site)).setText(notificacao.site);

        // The flag is saved back, so NotificacaoAdapter shows this title in normal weight instead
        // of bold the next time the row is bound.
        notificacao.visualizado = true;
        repo.update(notificacao);
    }
}
