package cat.xoriguer.esport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** La part de la pàgina web a les proves: arrenca MainActivity i crida XoriguerEsport pel pont. */
class Pagina {
    final ActivityController<MainActivity> ctl;
    final MainActivity act;

    Pagina() { this(null); }

    Pagina(android.content.Intent intent) {
        neteja();
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        act = ctl.get();
    }

    /** L'estat estàtic de l'app no passa d'una prova a l'altra. */
    static void neteja() {
        try {
            Field f = Sensors.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        XoriguerEsport.accioPendent = null;
        ServeiSortida.viu = null;
        Registre.tanca();
        Registre.estat = "atur";
    }

    /** L'amfitrió engega el servei amb l'intent que l'app li ha demanat. */
    static ServiceController<ServeiSortida> servei(android.content.Intent i) {
        return Robolectric.buildService(ServeiSortida.class, i).create().startCommand(0, 1);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    PluginCall crida(String metode, String json) {
        try {
            PluginCall c = act.crida("XoriguerEsport", metode, new JSObject(json));
            idle();
            return c;
        } catch (org.json.JSONException e) { throw new AssertionError(e); }
    }

    /** Crida que ha de resoldre; torna el que ha resolt. */
    JSObject ok(String metode, String json) {
        PluginCall c = crida(metode, json);
        if (c.resultat() == null) throw new AssertionError(metode + ": " + c.error());
        return c.resultat();
    }

    /** Els esdeveniments que rebrà la pàgina amb aquest nom. */
    List<JSObject> escolta(String esdeveniment) {
        List<JSObject> l = new ArrayList<>();
        act.afegeixOient("XoriguerEsport", esdeveniment, l::add);
        return l;
    }
}
