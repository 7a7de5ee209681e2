/*
 * Robolectric tests that start MainActivity through Pagina and check the wiring around the page.
 * They confirm that both plugins are registered, that the update check runs, and that sensor
 * changes reach page listeners. Start-up actions from the widget or a Strava redirect reach the
 * page once through accioInici, and later intents reach it again as events. The last test draws
 * the home-screen widget from saved state and checks which activities its two taps start.
 */
package cat.xoriguer.esport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The static XoriguerEsport.jo must be the same object the activity returns for the plugin
     * name XoriguerEsport.
     */
    @Test public void arrencaAmbElsDosConnectorsIComprovaActualitzacio() throws Exception {
        Pagina p = new Pagina();
        assertTrue(p.act.getPlugin("XoriguerActualitza") instanceof XoriguerActualitza);
        assertSame(XoriguerEsport.jo, p.act.getPlugin("XoriguerEsport"));
        // The store check answers through a listener, so the main looper is drained before the log
        // is read. With no store the check fails and logs a message that begins with the app name
        // esport.
        Pagina.idle();
        assertTrue(ShadowLog.getLogsForTag("XoriguerObliga").get(0).msg.startsWith("esport: sense botiga"));
        // els canvis dels sensors arriben a la pàgina
        List<JSObject> ev = p.escolta("sensors");
        // connectaSensor needs BLUETOOTH_CONNECT. The last event holds the current sensor list,
        // where a sensor that was just requested shows as connectant.
        shadowOf(p.act.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        p.ok("connectaSensor", "{\"adreca\":\"00:11:22:33:44:0A\",\"nom\":\"Pols\"}");
        JSONObject s = ev.get(ev.size() - 1).getJSONArray("llista").getJSONObject(0);
        assertEquals("Pols", s.getString("nom"));
        assertEquals("connectant", s.getString("estat"));
    }

    @Test public void accioDelGinyUnSolCopIPerOnNewIntent() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("accio", "comenca");
        Pagina p = new Pagina(i);
        // The widget action is handed out only once. A second accioInici gets an empty action, and
        // the extra is removed from the launch intent.
        assertEquals("comenca", p.ok("accioInici", "{}").optString("accio"));
        assertEquals("", p.ok("accioInici", "{}").optString("accio"));
        assertFalse(p.act.getIntent().hasExtra("accio"));
        List<JSObject> ev = p.escolta("accio");
        // A later intent is pushed to listeners as an accio event and is also kept for the next
        // accioInici.
        p.ctl.newIntent(new Intent().putExtra("accio", "atura"));
        assertEquals("atura", ev.get(0).optString("accio"));
        assertEquals("atura", p.ok("accioInici", "{}").optString("accio"));
    }

    @Test public void retornDeStrava() {
        // A redirect on the app's own scheme carrying code X1 becomes the action strava:X1.
        // Afterwards the intent's data is cleared.
        Pagina p = new Pagina(new Intent(Intent.ACTION_VIEW, Uri.parse("cat.xoriguer.esport://strava?code=X1")));
        assertEquals("strava:X1", p.ok("accioInici", "{}").optString("accio"));
        assertNull(p.act.getIntent().getData());
        List<JSObject> ev = p.escolta("accio");
        p.ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cat.xoriguer.esport://strava?error=access_denied")));
        assertEquals("strava-error:access_denied", ev.get(0).optString("accio"));
        // un altre esquema no és de Strava
        p.ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.cat/?code=Y")));
        // Only the app's own scheme counts: the https link adds no event, so the single error
        // event remains.
        assertEquals(1, ev.size());
    }

    @Test public void ginyDesaRefrescaIObreLApp() {
        Pagina p = new Pagina();
        AppWidgetManager mgr = AppWidgetManager.getInstance(p.act);
        int id = shadowOf(mgr).createWidget(GinyEsport.class, R.layout.giny);
        // A widget created before any giny call shows the default title and button text.
        View v0 = shadowOf(mgr).getViewFor(id);   // sense estat desat
        assertEquals("Xoriguer Esport", ((TextView) v0.findViewById(R.id.giny_linia1)).getText().toString());
        assertEquals("  COMENÇA", ((TextView) v0.findViewById(R.id.giny_boto)).getText().toString());
        // giny saves the lines and builds the button as icon, two spaces, then label. With no
        // saved icon the button reads two spaces and the label, as in the default COMENÇA.
        p.ok("giny", "{\"linia1\":\"Bici 12,3 km\",\"linia2\":\"0:42:10\",\"boto\":\"ATURA\",\"icona\":\"■\"}");
        View v = shadowOf(mgr).getViewFor(id);
        assertEquals("Bici 12,3 km", ((TextView) v.findViewById(R.id.giny_linia1)).getText().toString());
        assertEquals("0:42:10", ((TextView) v.findViewById(R.id.giny_linia2)).getText().toString());
        assertEquals("■  ATURA", ((TextView) v.findViewById(R.id.giny_boto)).getText().toString());
        // un giny nou (onUpdate) pinta l'estat desat
        View v2 = shadowOf(mgr).getViewFor(shadowOf(mgr).createWidget(GinyEsport.class, R.layout.giny));
        assertEquals("Bici 12,3 km", ((TextView) v2.findViewById(R.id.giny_linia1)).getText().toString());
        // A tap on the button starts MainActivity with accio comenca, while a tap on the text
        // opens it with no action.
        v2.findViewById(R.id.giny_boto).performClick();
        Intent boto = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), boto.getComponent().getClassName());
        assertEquals("comenca", boto.getStringExtra("accio"));
        v2.findViewById(R.id.giny_text).performClick();
        Intent text = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), text.getComponent().getClassName());
        assertFalse(text.hasExtra("accio"));
    }
}
