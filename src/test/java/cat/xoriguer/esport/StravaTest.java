/*
 * Drives the stravaPuja plugin method against a local SubstitutStrava server, started fresh before
 * and stopped after each test so rebut holds only that test's upload; puja sends the JSON argument
 * through a new Pagina and returns the resolved result.
 */
package cat.xoriguer.esport;

import static org.junit.Assert.*;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import substituts.SubstitutStrava;

@RunWith(RobolectricTestRunner.class)
public class StravaTest {
    SubstitutStrava strava;
    Pagina p;

    @Before public void obre() throws Exception { strava = SubstitutStrava.engega(); p = new Pagina(); }
    @After public void tanca() { strava.atura(); }

    JSObject puja(String json) throws Exception {
        PluginCall c = p.crida("stravaPuja", json);
        // The call must finish within espera(20000) and resolve, not fail, even when the server
        // answers with an error code such as 401.
        assertTrue(c.espera(20000));
        assertNull(c.error());
        return c.resultat();
    }

    @Test public void pujaElGpxAmbElsCamps() throws Exception {
        String gpx = "<gpx><trk><trkseg><trkpt lat=\"41.6\" lon=\"2.2\"/></trkseg></trk></gpx>";
        JSObject r = puja(new JSObject().put("token", "abc").put("gpx", gpx).put("nom", "Volta")
            .put("descripcio", "Matí").put("id", "s42").put("rodet", true).toString());
        assertEquals(201, r.optInt("codi"));
        // The server echoes its external_id form field, so the id "s42" was sent as "s42.gpx".
        assertEquals("s42.gpx", new JSONObject(r.optString("resposta")).optString("external_id"));
        assertEquals("abc", strava.rebut.get("token"));
        assertEquals("gpx", strava.rebut.get("data_type"));
        assertEquals("Volta", strava.rebut.get("name"));
        assertEquals("Matí", strava.rebut.get("description"));
        // rodet true arrives as the form value "1".
        assertEquals("1", strava.rebut.get("trainer"));
        assertEquals(gpx, strava.rebut.get("file"));
    }

    @Test public void senseTestimoniResolElCodi401() throws Exception {
        assertEquals(401, puja("{\"token\":\"\",\"gpx\":\"<gpx/>\"}").optInt("codi"));
    }
}
