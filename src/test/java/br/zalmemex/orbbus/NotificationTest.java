/*
 * Robolectric tests for notifications: stored notifications drive the bell badge on the main
 * screen, the list order and its clearing through a confirm dialog, the empty-list toast, and the
 * detail screen opened by a row tap or by push extras. The last test checks that the main screen
 * registers with the notification hub using a template and a tag list. The store helper seeds rows
 * through NotificacaoRepo. Each test then starts activities through the shared helpers and checks
 * views, toasts, dialogs or the repository.
 */
package br.zalmemex.orbbus;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.zalmemex.orbbus.database.NotificacaoRepo;
import br.zalmemex.orbbus.models.Notificacao;
import br.zalmemex.orbbus.ui.activities.DetalheNotificacaoActivity;
import br.zalmemex.orbbus.ui.activities.MainActivity;
import br.zalmemex.orbbus.ui.activities.NotificationActivity;

import com.microsoft.windowsazure.messaging.NotificationHub;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NotificationTest extends AppTestSupport {

    /**
     * Inserts a notification for embarcador 92 with a fixed site and returns the repository's
     * insert result narrowed to int, so it can be compared with the int "_id" extra the detail
     * screen receives.
     */
    private static int store(String titulo, String mensagem) {
        Notificacao notificacao = new Notificacao();
        notificacao.embarcador = 92;
        notificacao.titulo = titulo;
        notificacao.mensagem = mensagem;
        notificacao.site = "https://www.bustracker.example/avisos";
        return (int) new NotificacaoRepo(app()).insert(notificacao);
    }

    private static boolean badgeShown(MainActivity main) {
        // The cast throws ClassCastException if the bell icon is not a BitmapDrawable, so the menu
        // must set a bitmap icon for this check to work.
        Bitmap icon = ((BitmapDrawable) menu(main).findItem(R.id.action_notify).getIcon()).getBitmap();
        for (int x = 0; x < icon.getWidth(); x++) {
            for (int y = 0; y < icon.getHeight(); y++) {
                // One pixel exactly equal to #D32F2F anywhere in the icon counts as a badge; a red
                // that is blended or slightly different would not match.
                if (icon.getPixel(x, y) == Color.parseColor("#D32F2F")) return true;
            }
        }
        return false;
    }

    @Test
    public void theBellShowsABadgeOnlyWithUnseenNotifications() {
        MainActivity none = start(MainActivity.class, loginMaria());
        pump(100);
        assertFalse(badgeShown(none));

        store("Aviso", "Rota alterada");
        store("Aviso 2", "Novo horário");
        // A second MainActivity is started after the two inserts, rather than reusing the first,
        // so the check reads a screen created while the notifications are already stored.
        MainActivity two = start(MainActivity.class, loginMaria());
        pump(100);
        assertTrue(badgeShown(two));
    }

    private static List<String> rows(NotificationActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        // Each position is bound into a fresh holder of view type 0 instead of reading laid-out
        // children, so every item is read even without layout; this assumes each row uses type 0
        // and has a text1 view.
        String[] titles = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            titles[i] = ((TextView) holder.itemView.findViewById(android.R.id.text1)).getText().toString();
        }
        return Arrays.asList(titles);
    }

    @Test
    public void theListShowsTheStoredNotificationsNewestFirstAndClearsThemOnYes() {
        store("Primeiro", "a");
        store("Segundo", "b");
        NotificationActivity activity = start(NotificationActivity.class, intent(NotificationActivity.class));
        // "Segundo" was inserted last but is expected first, so the list must be ordered newest
        // first.
        assertEquals(Arrays.asList("Segundo", "Primeiro"), rows(activity));

        // The menu item opens a confirmation dialog: the negative button must leave both rows in
        // the store, while the positive one must empty both the list and the repository.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_notification));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump(50);
        assertEquals(2, new NotificacaoRepo(app()).select().size());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_notification));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(50);
        assertTrue(rows(activity).isEmpty());
        assertTrue(new NotificacaoRepo(app()).select().isEmpty());
    }

    @Test
    public void anEmptyStoreSaysSo() {
        start(NotificationActivity.class, intent(NotificationActivity.class));
        assertEquals("Sem notificações", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTappedNotificationShowsItsDetailAndIsMarkedSeen() {
        int id = store("Aviso", "Rota alterada");
        NotificationActivity list = start(NotificationActivity.class, intent(NotificationActivity.class));
        RecyclerView recycler = list.findViewById(R.id.list);
        RecyclerView.ViewHolder holder = recycler.getAdapter().createViewHolder(recycler, 0);
        recycler.getAdapter().bindViewHolder(holder, 0);
        holder.itemView.performClick();
        // The tap must launch the detail screen with the stored id under "_id"; because 0 is the
        // default, a missing extra fails the check unless the id happens to be 0.
        Intent detail = started(list, DetalheNotificacaoActivity.class);
        assertEquals(id, detail.getIntExtra("_id", 0));

        View screen = start(DetalheNotificacaoActivity.class, detail).getWindow().getDecorView();
        // The detail screen must show title, message and site as one text joined by newlines.
        assertTrue(texts(screen).contains("Aviso\nRota alterada\nhttps://www.bustracker.example/avisos"));
        // Opening the detail screen must set visualizado on the stored row.
        assertTrue(new NotificacaoRepo(app()).selectById(id).visualizado);
    }

    @Test
    public void aPushOpensItsNotificationFromTheRouteList() {
        int id = store("Aviso", "Rota alterada");
        // The push carries notification_from true and the id as a long under "notification_id",
        // while the detail screen reads an int "_id", so the main screen must pass the id on in
        // that form.
        Intent push = loginMaria().putExtra("notification_from", true).putExtra("notification_id", (long) id);
        MainActivity main = start(MainActivity.class, push);
        assertEquals(id, started(main, DetalheNotificacaoActivity.class).getIntExtra("_id", 0));
    }

    @Test
    public void theRouteListRegistersThePushTemplateWithTheUsersTags() {
        start(MainActivity.class, login("joao", "rota2024"));
        // Registration is waited for rather than checked at once, and the wait ends only when the
        // last registered hub carries the client tag.
        pumpUntil(() -> NotificationHub.getLastRegistered() != null
                && Arrays.asList(NotificationHub.getLastRegistered().getTags()).contains("orbbuspassageiro:Cliente:8"));
        NotificationHub hub = NotificationHub.getLastRegistered();
        // Tag order is checked: embarcador 15 first, then cliente 8, each prefixed with the hub
        // path.
        assertEquals(Arrays.asList("orbbuspassageiro:Embarcador:15", "orbbuspassageiro:Cliente:8"), Arrays.asList(hub.getTags()));
        assertEquals("orbbustemplate", hub.getTemplateName());
        assertEquals("orbbuspassageiro", hub.getHubPath());
    }
}
