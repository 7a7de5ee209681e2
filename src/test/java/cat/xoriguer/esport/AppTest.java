package cat.xoriguer.esport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test public void arrencaAmbElsDosConnectorsIComprovaActualitzacio() {
        Pagina p = new Pagina();
        assertTrue(p.act.getPlugin("XoriguerActualitza") instanceof XoriguerActualitza);
        assertSame(XoriguerEsport.jo, p.act.getPlugin("XoriguerEsport"));
        Pagina.idle();
        assertTrue(ShadowLog.getLogsForTag("XoriguerObliga").get(0).msg.startsWith("esport: sense botiga"));
        // els canvis dels sensors arriben a la pàgina
        List<JSObject> ev = p.escolta("sensors");
        Sensors.de(p.act).oient.canvi();
        assertEquals(1, ev.size());
        assertTrue(ev.get(0).has("llista"));
    }

    @Test public void elGinyInflaLesQuatreVistes() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(mgr).createWidget(GinyEsport.class, R.layout.giny);
        View v = shadowOf(mgr).getViewFor(id);
        assertEquals("Xoriguer Esport", ((TextView) v.findViewById(R.id.giny_linia1)).getText().toString());
        assertNotNull(v.findViewById(R.id.giny_linia2));
        assertEquals("  COMENÇA", ((TextView) v.findViewById(R.id.giny_boto)).getText().toString());
        assertNotNull(v.findViewById(R.id.giny_text));
    }
}
