/*
 * Filter screen of the route list: status and direction of the routes shown, returned to
 * MainActivity, and the "configuracao" flags opc1 (leave concluded routes out), opc3 (fleet mode)
 * and opc4 (traffic on the map).
 */
package br.zalmemex.orbbus.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import br.zalmemex.orbbus.R;

public class ListFilterActivity extends AppCompatActivity {

    /**
     * Position 0 is every status; position n is status n - 1 (Rota.ROTA_AGUARDANDO_INICIO to
     * Rota.ROTA_SEM_PROGRAMACAO).
     */
    private static final String[] STATUS = {"Todas", "Aguardando início", "Em execução", "Concluída",
            "Cancelada", "Sem programação"};
    /**
     * Position is the direction itself: 0 every direction, 1 ida, 2 volta.
     */
    private static final String[] SENTIDOS = {"Todos", "Ida", "Volta"};

    private Spinner mStatus;
    private Spinner mSentido;
    private CheckBox mOpc1, mOpc3, mOpc4;
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_filter);
        setTitle("Filtrar");

        mStatus = findViewById(R.id.status);
        mSentido = findViewById(R.id.sentido);
        mStatus.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, STATUS));
        mSentido.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, SENTIDOS));
        mStatus.setSelection(getIntent().getIntExtra("status", -1) + 1);
        mSentido.setSelection(getIntent().getIntExtra("sentido", 0));

        mSharedPreferences = getSharedPreferences("configuracao", MODE_PRIVATE);
        mOpc1 = findViewById(R.id.opc1);
        mOpc3 = findViewById(R.id.opc3);
        mOpc4 = findViewById(R.id.opc4);
        mOpc1.setChecked(mSharedPreferences.getBoolean("opc1", false));
        mOpc3.setChecked(mSharedPreferences.getBoolean("opc3", false));
        mOpc4.setChecked(mSharedPreferences.getBoolean("opc4", false));

        findViewById(R.id.aplicar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSharedPreferences.edit()
                        .putBoolean("opc1", mOpc1.isChecked())
                        .putBoolean("opc3", mOpc3.isChecked())
                        .putBoolean("opc4", mOpc4.isChecked())
                        .apply();
                Intent result = new Intent();
                result.putExtra("status", mStatus.getSelectedItemPosition() - 1);
                result.putExtra("sentido", mSentido.getSelectedItemPosition());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
