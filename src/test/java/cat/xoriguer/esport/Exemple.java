package cat.xoriguer.esport;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Exemple: arrenca l'app sota Robolectric i fa la part de la pàgina web amb unes quantes crides. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = "cat.xoriguer.esport")
public class Exemple {

    @Test public void pagina() throws Exception {
        android.os.SystemClock.setCurrentTimeMillis(3_600_000);   // el rellotge de l'app no comença a zero
        Pagina p = new Pagina();
        mostra("permisos", p.crida("permisos", "{}"));
        mostra("telefon", p.crida("telefon", "{}"));
        mostra("giny", p.crida("giny", "{\"linia1\":\"Bici\",\"linia2\":\"0,0 km\",\"boto\":\"ATURA\"}"));
        mostra("comenca", p.crida("comenca", "{\"conf\":{\"esport\":\"bici\",\"ambGps\":false}}"));
        // l'amfitrió (aquí Robolectric) engega el servei que ha demanat l'app, i passen 5 s
        Pagina.servei(org.robolectric.Shadows.shadowOf(p.act.getApplication()).getNextStartedService());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        mostra("estat", p.crida("estat", "{}"));
        mostra("atura", p.crida("atura", "{}"));
    }

    private static void mostra(String metode, PluginCall c) {
        System.out.println(metode + " -> " + (c.resultat() != null ? c.resultat() : "refusa: " + c.error()));
    }
}
