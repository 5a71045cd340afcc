/*
 * Shows the stored notifications in a vertical list and lets the user delete them all. onCreate
 * creates the NotificacaoRepo and then builds the list, which loads every record from the repo
 * into the adapter. The menu action asks for confirmation, then clears the repo and empties the
 * adapter. The home button closes the screen.
 */
package br.zalmemex.orbbus.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.zalmemex.orbbus.R;
import br.zalmemex.orbbus.database.NotificacaoRepo;
import br.zalmemex.orbbus.models.Notificacao;
import br.zalmemex.orbbus.ui.activities.adapters.NotificacaoAdapter;

import java.util.ArrayList;
import java.util.List;

/***
 Activity responsavel por mostrar as notificações
 ***/


public class NotificationActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private NotificacaoAdapter mNotificacaoAdapter;
    private NotificacaoRepo mNotificacaoRepo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The repo must exist before initViews, because initViews reads the notifications from it
        // straight away.
        mNotificacaoRepo = new NotificacaoRepo(this);
        initViews();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_notification, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // After finishing, control still falls through to the super call at the end.
        if(id == android.R.id.home){
            finish();
        }else if(id == R.id.action_notification){

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Notificações");
            dialog.setMessage("Deseja apagar todas as notificações ?");
            dialog.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The database is cleared first, and then the adapter gets a new empty list,
                    // so the screen matches the now empty store without a reload.
                    mNotificacaoRepo.cleanAll();
                    mNotificacaoAdapter.setList(new ArrayList<Notificacao>());
                }
            });
            // A null listener means "NÃO" only closes the dialog and leaves the data untouched.
            dialog.setNegativeButton("NÃO", null);
            dialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showToast(){
        Toast.makeText(this,"Sem notificações",Toast.LENGTH_SHORT).show();
    }

    private void initViews(){
        mRecyclerView = findViewById(R.id.list);
        mNotificacaoAdapter = new NotificacaoAdapter(this);

        // If the layout has no list view, no data is loaded and no toast is shown.
        if(mRecyclerView!=null){

            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
            mRecyclerView.setAdapter(mNotificacaoAdapter);

            List<Notificacao> notificacoes = mNotificacaoRepo.select();
            // A null or empty result leaves the adapter empty and shows the "Sem notificações"
            // toast instead.
            if(notificacoes!=null && notificacoes.size()>0){
                mNotificacaoAdapter.setList(notificacoes);
            }else{
                showToast();
            }

        }

    }
}
