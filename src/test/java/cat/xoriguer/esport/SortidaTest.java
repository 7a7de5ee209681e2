/*
 * Tests of recording an outing. The page starts a recording with comenca, and the test builds
 * ServeiSortida from the intent the app asked for. Time, GPS positions, phone sensors and
 * Bluetooth readings are driven through Robolectric's clock and shadows. Each test reads the
 * outcome through estat, the spoken text list, notifications, the SMS list kept by SmsEnviats, or
 * the Registre file. Together they cover position filters, pauses, recovery after the process
 * dies, training guides, route following and the safety alarms.
 */
package cat.xoriguer.esport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import substituts.SmsEnviats;

/** La gravació: el servei corre com l'engega l'app, amb el rellotge, el GPS i la veu de Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cat.xoriguer.esport", shadows = SmsEnviats.class)
public class SortidaTest {
    Application app;
    Pagina p;
    /**
     * Set by arrenca for each recording so that tests can stop, destroy or resend intents to the
     * running service.
     */
    ServiceController<ServeiSortida> sc;
    LocationManager lm;

    @Before public void obre() {
        SystemClock.setCurrentTimeMillis(3_600_000);   // el rellotge de l'app no comença a zero
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS);
        // Catalan is marked available so that the voice can start in that language. The SMS list
        // is static, so it is cleared for each test.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ca"));
        SmsEnviats.enviats.clear();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        p = new Pagina();
    }

    /** comenca amb la configuració donada; el servei que demana l'app arrenca i la veu es prepara. */
    JSObject comenca(String conf) {
        JSObject r = p.ok("comenca", "{\"conf\":" + conf + "}");
        // comenca only asks for the service, so the test starts it as the host would.
        arrenca(shadowOf(app).getNextStartedService());
        return r;
    }

    void arrenca(Intent i) {
        sc = Pagina.servei(i);
        TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Completes the voice's initialisation by hand. When no voice instance exists, this step
        // is skipped.
        if (t != null) shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    static void segons(int n) { ShadowLooper.idleMainLooper(n, TimeUnit.SECONDS); }

    /** Una posició del GPS ara mateix (velocitat en m/s, negativa si no en dona). */
    void posicio(double lat, double lon, float acc, float vel) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(acc); l.setAltitude(300);
        // A negative speed leaves the position without a speed, so any speed must be estimated
        // from successive positions.
        if (vel >= 0) l.setSpeed(vel);
        // Both times come from the Robolectric clock that segons advances, so the simulated gaps
        // between positions are what the app sees.
        l.setTime(SystemClock.uptimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        // Draining the looper delivers the position before the test continues.
        Pagina.idle();
    }

    List<String> dit() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /**
     * Reads the whole file that Registre writes the recording to.
     */
    String fitxer() throws Exception { return new String(Files.readAllBytes(Registre.fitxer(app).toPath())); }

    @Test public void gravaPuntsFcSensorsVoltesIPauses() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A heart-rate and power sensor is connected before the start, so its readings enter the
        // recording.
        android.bluetooth.BluetoothGatt g = SensorsTest.connecta(p, "00:11:22:33:44:08",
            new java.util.UUID[]{Sensors.HR, Sensors.HR_MESURA}, new java.util.UUID[]{Sensors.CP, Sensors.CP_MESURA});
        assertEquals("grava", comenca("{\"esport\":\"correr\"}").optString("estat"));
        assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());
        // A second comenca while recording is refused with ja-grava.
        assertEquals("ja-grava", p.crida("comenca", "{}").error());
        // Each round feeds heart rate 130+i and 200 W, then a position, then two seconds.
        for (int i = 0; i < 6; i++) {
            SensorsTest.envia(g, Sensors.HR, Sensors.HR_MESURA, 0, 130 + i);
            SensorsTest.envia(g, Sensors.CP, Sensors.CP_MESURA, 0, 0, 200, 0);
            posicio(41.0 + i * 0.0001, 2.0, 5, 3);   // 11 m cada 2 s
            segons(2);
        }
        p.ok("volta", "{}");
        JSObject e = p.ok("estat", "{}");
        // Six positions give five gaps of about 11.1 m each (0.0001° of latitude), so 55.5 m.
        // Moving time is about 6 × 2 s.
        assertEquals(6, e.optInt("nPunts"));
        assertEquals(5 * 11.1, e.optDouble("distancia"), 0.5);
        assertEquals(12000, e.optLong("moviment"), 1000);
        // Six heart-rate readings still give at least ten heart-rate rows. Each row has a matching
        // sensor row, whose column 3 holds the power.
        assertTrue(e.optInt("nFc") >= 10);
        assertEquals(e.optInt("nFc"), e.optInt("nSen"));
        assertEquals(200, e.getJSONArray("sen").getJSONArray(0).getInt(3));
        assertEquals(1, e.getJSONArray("voltes").length());
        // estat incremental: només el que és nou des dels índexs donats
        JSObject inc = p.ok("estat", "{\"desP\":5,\"desF\":" + e.optInt("nFc") + "}");
        assertEquals(1, inc.getJSONArray("punts").length());
        assertEquals(0, inc.getJSONArray("fc").length());

        p.ok("pausa", "{}");
        segons(10);
        posicio(41.001, 2.0, 5, 3);   // en pausa no compta
        JSObject r = p.ok("repren", "{}");
        // Ten paused seconds add nothing to moving time, and the position received during the
        // pause is not stored.
        assertEquals(e.optLong("moviment"), r.optLong("moviment"), 1000);
        assertEquals(1, r.getJSONArray("pauses").length());
        // repren closes the pause with an end time above zero.
        assertTrue(r.getJSONArray("pauses").getJSONArray(0).getLong(1) > 0);
        assertEquals(6, r.optInt("nPunts"));
        // This position is 0.0007° from the last stored point, about 78 m.
        posicio(41.0012, 2.0, 5, 3);  // comença un segment nou: el salt no suma
        assertEquals(e.optDouble("distancia"), p.ok("estat", "{}").optDouble("distancia"), 1e-9);

        ServeiSortida s = sc.get();
        assertEquals("atur", p.ok("atura", "{}").optString("estat"));
        // atura returns atur and the service stops itself. destroy runs the service's shutdown
        // before the file is read.
        assertTrue(shadowOf(s).isStoppedBySelf());
        sc.destroy();
        String f = fitxer();
        // The file layout is an H header first, a V line for the lap, S lines for state changes,
        // and an M summary as the last line.
        assertTrue(f.startsWith("H|correr|"));
        assertTrue(f.contains("\nV|"));
        assertTrue(f.contains("\nS|pausa|"));
        assertTrue(f.trim().substring(f.trim().lastIndexOf('\n') + 1).startsWith("M|"));
        assertFalse(comenca("{}").has("darrer"));   // una sortida nova no hereta la darrera posició
        p.ok("allibera", "{}");
        // allibera deletes the recording file.
        assertFalse(Registre.fitxer(app).exists());
    }

    @Test public void filtresDePosicio() throws Exception {
        // The positions below carry no speed (-1), so speeds are estimated between positions.
        comenca("{}");
        posicio(41.0, 2.0, 5, -1);
        segons(2);
        posicio(41.00001, 2.0, 5, -1);    // 1 m: menys que l'error, no compta
        segons(2);
        posicio(41.0005, 2.0, 60, -1);    // precisió dolenta: no compta
        segons(2);
        posicio(41.02, 2.0, 5, -1);       // 2,2 km en 6 s: salt
        segons(2);
        posicio(41.0002, 2.0, 5, -1);     // 22 m en 8 s, velocitat estimada entre posicions
        JSObject e = p.ok("estat", "{}");
        // Of the five positions, only the first and the last are kept. 0.0002° of latitude is
        // about 22.2 m.
        assertEquals(2, e.optInt("nPunts"));
        assertEquals(22.2, e.optDouble("distancia"), 0.2);
        // Column 5 is the speed, null on a first point that has nothing to estimate from. Column 6
        // is 1 on a point that opens a segment.
        assertTrue(e.getJSONArray("punts").getJSONArray(0).isNull(5));
        assertEquals(1, e.getJSONArray("punts").getJSONArray(0).getInt(6));  // obre segment
        assertEquals(0, e.getJSONArray("punts").getJSONArray(1).getInt(6));
    }

    @Test public void elRegistreEsRecarregaDelFitxer() throws Exception {
        // Writes the file directly through Registre, with no service running, and then reloads it
        // into memory.
        Registre.reinicia(app, "bici", "{\"ambGps\":false}", false);
        // NaN and -1 are written and come back as null. The other values are rounded when
        // reported, for example 123.46 to 123.5, 4.4 to 4 and 3.457 to 3.46.
        Registre.afegeixPunt(new double[]{1000, 41.5, 2.25, Double.NaN, 4.4, -1, 1});
        Registre.afegeixPunt(new double[]{2000, 41.6, 2.35, 123.46, 3, 3.457, 0});
        Registre.afegeixFc(2000, 140);
        Registre.afegeixSen(2000, 12.347, 85, -1);
        Registre.afegeixBar(2000, 1001.236);
        Registre.volta(2500);
        Registre.canviEstat("pausa", 3000);
        // Two M summaries surround a malformed P line. Loading gets past the bad line, and the
        // later summary wins: moviment 2000, distance 16.5, revsRoda 9.
        Registre.escriu("M|1800|15.5|7");
        Registre.escriu("P|trencada");
        Registre.escriu("M|2000|16.5|9");
        Registre.posaRuta("[[41,2],[41.1,2]]");
        Registre.afegeixFc(4000, 150);
        Registre.tanca();
        // carrega reports whether the file held a recording to bring back, and the whole state is
        // then read from estat.
        assertTrue(Registre.carrega(app));
        JSObject e = Registre.estat(0, 0);
        assertEquals("pausa", e.optString("estat"));
        assertFalse(e.optBoolean("ambGps"));
        assertEquals(2000, e.optLong("moviment"));
        assertEquals(16.5, e.optDouble("distancia"), 0);
        assertEquals(9, e.optLong("revsRoda"));
        assertEquals("[[1000,41.5,2.25,null,4,null,1],[2000,41.6,2.35,123.5,3,3.46,0]]", e.getJSONArray("punts").toString());
        assertEquals("[[2000,12.35,85,null]]", e.getJSONArray("sen").toString());
        assertEquals("[[2000,1001.24]]", e.getJSONArray("bar").toString());
        assertEquals("[[3000,4000]]", e.getJSONArray("pauses").toString());   // tancada al darrer esdeveniment
        assertEquals("[2500]", e.getJSONArray("voltes").toString());
        assertEquals(2, e.getJSONArray("rutaNova").length());
        // sense capçalera no hi ha res a recuperar
        Files.write(Registre.fitxer(app).toPath(), "P|1|2|3|4|5|6|0\n".getBytes());
        assertFalse(Registre.carrega(app));
    }

    @Test public void recuperaUnaSortidaInterrompuda() throws Exception {
        // pM is an arbitrary text placed in conf. Checking it after the reload shows that the
        // whole conf is stored.
        comenca("{\"esport\":\"bici\",\"pM\":\"minute|minutes\",\"titol\":\"Bici\"}");
        for (int i = 0; i < 3; i++) { posicio(41.0 + i * 0.0001, 2.0, 5, 3); segons(2); }
        p.ok("volta", "{}");
        segons(6);
        p.ok("pausa", "{}");   // una pausa a mà, oberta quan el procés mor
        // Distance in memory just before the process dies, compared later with what the file
        // yields.
        double dist = Registre.distancia;
        // el procés mor: el servei i l'estat en memòria es perden
        sc.destroy();
        // The Pagina constructor calls neteja, which wipes the static state, so pendent must read
        // the recording back from the file.
        p = new Pagina();
        JSObject o = p.ok("pendent", "{}");
        assertTrue(o.optBoolean("hiHa"));
        assertEquals("pausa", o.optString("estat"));
        assertEquals(3, o.optInt("nPunts"));
        assertEquals(1, o.getJSONArray("voltes").length());
        assertEquals(10000, o.optLong("moviment"));   // el darrer resum M, de cada 10 s
        assertEquals(dist, o.optDouble("distancia"), 0.1);
        assertEquals("minute|minutes", o.getJSONObject("conf").optString("pM"));   // la conf sencera
        JSONArray pa = o.getJSONArray("pauses").getJSONArray(0);
        assertEquals(pa.getLong(0), pa.getLong(1));   // es tanca en començar, no abans
        assertEquals("pausa", p.ok("continua", "{}").optString("estat"));
        // continua restarts the service with the action continua. The state stays pausa until
        // repren.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals("continua", i.getAction());
        arrenca(i);
        assertEquals("grava", p.ok("repren", "{}").optString("estat"));
        posicio(41.01, 2.0, 5, 3);         // segment nou: no hi ha salt
        assertEquals(dist, Registre.distancia, 0.1);
        // el sistema reinicia el servei sense intent
        segons(10);
        sc.destroy();
        // Clears the static state as a process restart would. The service is then rebuilt and
        // given a null intent with start id 2.
        Pagina.neteja();
        // split with limit -1 gives the number of occurrences plus one, so the check below finds
        // exactly one new S|repren| line.
        int reprens = fitxer().split("S\\|repren\\|", -1).length;
        ServeiSortida s = Robolectric.buildService(ServeiSortida.class).create().get();
        // Given a null intent, the service reloads the file itself, resumes recording and writes
        // its own repren line.
        s.onStartCommand(null, 0, 2);
        assertEquals("grava", Registre.estat);
        // Four points: the three from before the process died plus the one after resuming.
        assertEquals(4, Registre.punts.size());
        segons(3);
        // The notification title is restored from the stored conf.
        assertEquals("Bici", noti(ServeiSortida.NOTI).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(reprens + 1, fitxer().split("S\\|repren\\|", -1).length);
    }

    @Test public void autopausa() throws Exception {
        // llindar is 2 m/s: moving slower than that for long enough pauses the recording
        // automatically.
        comenca("{\"autopausa\":true,\"llindar\":2}");
        // Three seconds above the threshold come first, then slow seconds; six of them are not yet
        // enough.
        for (int i = 0; i < 3; i++) { posicio(41.0, 2.0, 5, 3); segons(1); }
        for (int i = 0; i < 6; i++) { posicio(41.0, 2.0, 5, 1); segons(1); }
        assertFalse(Registre.autoPausat);   // quiet 5 s: encara corre
        // Two more slow seconds trigger the autopause. Its pause entry is still open, with end 0.
        for (int i = 0; i < 2; i++) { posicio(41.0, 2.0, 5, 1); segons(1); }
        JSObject e = p.ok("estat", "{}");
        assertTrue(e.optBoolean("autoPausat"));
        assertEquals(1, e.getJSONArray("pauses").length());
        assertEquals(0, e.getJSONArray("pauses").getJSONArray(0).getLong(1));
        long mov = e.optLong("moviment");
        assertEquals(3000, mov, 1000);   // el temps quiet no compta
        // Resuming needs 1.25 × 2 = 2.5 m/s. At 2.4 the pause holds, and at 2.6 it ends and its
        // entry is closed.
        posicio(41.0, 2.0, 5, 2.4f); segons(1);    // per sota de 1,25 x llindar: segueix
        assertTrue(Registre.autoPausat);
        posicio(41.0, 2.0, 5, 2.6f); segons(1);
        assertFalse(Registre.autoPausat);
        assertTrue(p.ok("estat", "{}").getJSONArray("pauses").getJSONArray(0).getLong(1) > 0);
        // s'alenteix i es pausa a mà: el temps quiet d'abans no compta en reprendre
        posicio(41.0, 2.0, 5, 1); segons(1);
        p.ok("pausa", "{}");
        segons(60);
        mov = p.ok("repren", "{}").optLong("moviment");
        posicio(41.0, 2.0, 5, 1); segons(1);
        assertFalse(Registre.autoPausat);
        assertEquals(mov, Registre.moviment, 1000);
    }

    @Test public void veu() throws Exception {
        // veuCada 0.1 announces every 0.1 km through the template, with {d} filled by the distance
        // and {t} by the time.
        comenca("{\"veu\":true,\"veuCada\":0.1,\"plantilla\":\"{d} km, {t}\",\"plantillaFc\":\"cor {fc}\"}");
        // The positions are 0.0003° apart, about 33 m each.
        for (int i = 0; i < 5; i++) { posicio(41.0 + i * 0.0003, 2.0, 5, 15); segons(2); }
        assertEquals("0,1 km, 7 segons", dit().get(0));
        p.ok("parla", "{\"text\":\"Hola\"}");
        p.ok("pausa", "{\"diu\":\"En pausa\"}");
        p.ok("repren", "{\"diu\":\"Som-hi\"}");
        p.ok("volta", "{\"diu\":\"Volta\"}");
        // parla and the diu texts of pausa, repren and volta are spoken in the order the calls
        // were made.
        assertEquals(List.of("Hola", "En pausa", "Som-hi", "Volta"), dit().subList(dit().size() - 4, dit().size()));
    }

    /** Una veu que coneix el català però no en té les dades instal·lades. */
    @Implements(TextToSpeech.class)
    public static class SenseDades extends ShadowTextToSpeech {
        /**
         * Catalan reports missing data, while other languages keep the normal answer.
         */
        @Implementation @Override protected int isLanguageAvailable(Locale l) {
            return "ca".equals(l.getLanguage()) ? TextToSpeech.LANG_MISSING_DATA : super.isLanguageAvailable(l);
        }
    }

    @Test @Config(shadows = SenseDades.class) public void veuSenseDadesDeLIdiomaPassaALIdiomaDelTelefon() {
        // Only the phone's language is marked available, so the voice has to fall back to it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        comenca("{\"veu\":true}");
        assertEquals(Locale.getDefault(), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
    }

    android.bluetooth.BluetoothGatt pols() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Connects a heart-rate and power sensor for tests that need readings during recording.
        return SensorsTest.connecta(p, "00:11:22:33:44:09",
            new java.util.UUID[]{Sensors.HR, Sensors.HR_MESURA}, new java.util.UUID[]{Sensors.CP, Sensors.CP_MESURA});
    }

    /**
     * Returns the notification currently posted under this id, or null if there is none.
     */
    Notification noti(int id) { return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id); }

    String textNoti() { return noti(ServeiSortida.NOTI).extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    @Test public void guiaDEntrenament() throws Exception {
        android.bluetooth.BluetoothGatt g = pols();
        // The guide has a 20 s warm-up with ERG at 150 W, then 50 m with a heart-rate target of
        // 150 to 170, then two open steps. txtFcBaixa is spoken when heart rate is below the
        // target, and txtFi at the end.
        comenca("{\"guia\":{\"passos\":[{\"tipus\":\"temps\",\"valor\":20000,\"txt\":\"Escalfa\",\"erg\":150},"
            + "{\"tipus\":\"dist\",\"valor\":50,\"txt\":\"Fort\",\"curt\":\"FC 150-170\",\"obj\":{\"k\":\"fc\",\"min\":150,\"max\":170}},"
            + "{\"tipus\":\"obert\",\"txt\":\"Afluixa\"},{\"tipus\":\"obert\",\"txt\":\"Estira\"}]},"
            + "\"txtFcBaixa\":\"Més fort\",\"txtFi\":\"Fet\"}");
        segons(1);
        // Within a second the first step is spoken and the trainer target is set to 150.
        assertEquals(List.of("Escalfa"), dit());
        assertEquals(150, Sensors.de(app).erg);
        segons(20);
        // After 20 s the time step ends: pas becomes 1 and Fort is spoken.
        assertEquals(1, p.ok("estat", "{}").optInt("pas"));
        assertEquals("Fort", dit().get(1));
        // Thirty seconds at 120 bpm, below 150, produce Més fort and objEstat -1.
        for (int i = 0; i < 15; i++) { SensorsTest.envia(g, Sensors.HR, Sensors.HR_MESURA, 0, 120); segons(2); }
        assertEquals("Més fort", dit().get(2));
        assertEquals(-1, p.ok("estat", "{}").optInt("objEstat"));
        // el pas de distància passa amb 50 m
        posicio(41.0, 2.0, 5, 5); segons(5);
        posicio(41.00055, 2.0, 5, 5); segons(1);
        assertEquals("Afluixa", dit().get(3));
        assertTrue(p.ok("volta", "{}").optBoolean("pas"));   // amb guia, la volta passa de pas
        assertEquals("Estira", dit().get(4));
        // seguentPas leaves the last step: Fet is spoken and ERG is released to -1.
        p.ok("seguentPas", "{}");
        assertEquals("Fet", dit().get(5));
        assertEquals(-1, Sensors.de(app).erg);
        JSObject e = p.ok("estat", "{}");
        assertEquals(4, e.optInt("pas"));
        // Each of the four step changes records a lap: two steps end on their own, one through
        // volta and one through seguentPas.
        assertEquals(4, e.getJSONArray("voltes").length());
        assertFalse(p.ok("volta", "{}").optBoolean("pas"));   // acabada la guia, torna a ser una volta
    }

    @Test public void seguimentDeRuta() throws Exception {
        // The route runs along latitude 41. Each 0.004° of longitude is about 336 m, so 672 m in
        // all, with a right turn at 336 m. txtGir fills {d} and {g}, and txtGirAra fills {g}.
        comenca("{\"ruta\":{\"pts\":[[41,2],[41,2.004],[41,2.008]],\"girs\":[[336,\"dreta\"]]},"
            + "\"girsNoms\":{\"dreta\":\"gira a la dreta\"},\"txtGir\":\"{d} m, {g}\",\"txtGirAra\":\"ara {g}\","
            + "\"txtFora\":\"Fora de ruta\",\"txtTorna\":\"Tornes\",\"txtArribat\":\"Has arribat\"}");
        double[] lons = {2.0, 2.0006, 2.0012, 2.0018, 2.0024, 2.003, 2.0036};
        // Seven positions about 50 m apart (0.0006°), one every 5 s, reach about 303 m. The turn
        // is announced once at a distance and once as immediate.
        for (double lon : lons) { posicio(41.0, lon, 5, 10); segons(5); }
        assertEquals(List.of("200 m, gira a la dreta", "ara gira a la dreta"), dit());
        JSObject e = p.ok("estat", "{}");
        assertEquals(303, e.optLong("progM"), 2);
        assertEquals(672, e.optLong("rutaTotal"), 2);
        assertFalse(e.optBoolean("fora"));
        // 0.0009° of latitude is about 100 m north of the route. After 20 s off-route is spoken,
        // foraM is 100 and the notification shows a warning.
        for (int i = 0; i < 4; i++) { posicio(41.0009, 2.0036 + i * 0.0001, 5, 10); segons(5); }
        assertEquals("Fora de ruta", dit().get(2));
        e = p.ok("estat", "{}");
        assertTrue(e.optBoolean("fora"));
        assertEquals(100, e.optLong("foraM"), 2);
        assertTrue(textNoti().contains("⚠ Fora de la ruta"));
        // Back on the line past the turn, Tornes is spoken.
        for (int i = 0; i < 2; i++) { posicio(41.0, 2.0042 + i * 0.0002, 5, 10); segons(5); }
        assertEquals("Tornes", dit().get(3));
        // Continuing to the last route point gives Has arribat and arribat true.
        for (double lon = 2.0046; lon < 2.0081; lon += 0.0006) { posicio(41.0, lon, 5, 10); segons(5); }
        assertEquals("Has arribat", dit().get(dit().size() - 1));
        assertTrue(p.ok("estat", "{}").optBoolean("arribat"));
        // una ruta nova des de la pàgina
        p.ok("posaRuta", "{\"pts\":[[41,2],[41.01,2]]}");
        e = p.ok("estat", "{}");
        assertEquals(1112, e.optLong("rutaTotal"), 2);
        assertEquals(2, e.getJSONArray("rutaNova").length());
        assertFalse(e.has("gir"));
    }

    void esperaSms(int n) throws InterruptedException {
        // Polls for up to 100 × 50 ms of real time before checking the exact count, since the list
        // can fill after the test thread has moved on.
        for (int i = 0; i < 100 && SmsEnviats.enviats.size() < n; i++) Thread.sleep(50);
        assertEquals(n, SmsEnviats.enviats.size());
    }

    @Test public void seguimentPerSms() throws Exception {
        // With cada 1, one position message is sent each minute. txtInici, txtPos and txtFi are
        // each sent with a map link.
        comenca("{\"seguiment\":{\"telefons\":\"600111222\",\"cada\":1,\"txtInici\":\"Surto\",\"txtPos\":\"Vaig\",\"txtFi\":\"Arribo\"}}");
        segons(3);
        assertTrue(SmsEnviats.enviats.isEmpty());   // espera la primera posició
        posicio(41.5, 2.25, 5, 3);
        segons(1);
        esperaSms(1);
        // Coordinates appear with five decimals in a maps link.
        assertArrayEquals(new String[]{"600111222", "Surto https://maps.google.com/?q=41.50000,2.25000"},
            SmsEnviats.enviats.get(0));
        segons(60);
        esperaSms(2);
        assertTrue(SmsEnviats.enviats.get(1)[1].startsWith("Vaig https://"));
        // atura sends the final message.
        p.ok("atura", "{}");
        esperaSms(3);
        assertTrue(SmsEnviats.enviats.get(2)[1].startsWith("Arribo https://"));
    }

    @Test public void alarmaDeSeguretat() throws Exception {
        // minuts 1 raises an alarm after a minute without moving. compte gives 20 s to answer
        // before the SMS goes out.
        comenca("{\"seguretat\":{\"telefons\":\"600999888\",\"minuts\":1,\"compte\":20,\"missatge\":\"Ajuda\"},"
            + "\"txtAlarma\":\"Estàs bé?\",\"txtCancelat\":\"D'acord\",\"txtEnviat\":\"Avís enviat\"}");
        // 80 s still at speed 0 raise the alarm with motiuAlarma quiet, and alarma holds a
        // positive time.
        for (int i = 0; i < 8; i++) { posicio(41.0, 2.0, 5, 0); segons(10); }
        JSObject e = p.ok("estat", "{}");
        assertEquals("quiet", e.optString("motiuAlarma"));
        assertTrue(e.optLong("alarma") > 0);
        Notification n = noti(ServeiSortida.NOTI_ALARMA);
        // The alarm notification's first action, Estic bé, carries the action be.
        assertEquals("Estic bé", n.actions[0].title.toString());
        Intent be = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("be", be.getAction());
        // esticBe clears the alarm: alarma becomes -1, the notification is removed and txtCancelat
        // is spoken.
        p.ok("esticBe", "{}");
        assertEquals(-1, p.ok("estat", "{}").optLong("alarma"));
        assertNull(noti(ServeiSortida.NOTI_ALARMA));
        assertTrue(dit().contains("D'acord"));
        // quiet una altra estona: ara l'acció "be" de la notificació també la para
        for (int i = 0; i < 7; i++) { posicio(41.0, 2.0, 5, 0); segons(10); }
        assertTrue(p.ok("estat", "{}").optLong("alarma") > 0);
        // Delivering the be intent to the running service cancels the alarm just as esticBe does.
        sc.withIntent(be).startCommand(0, 3);
        Pagina.idle();
        assertEquals(-1, p.ok("estat", "{}").optLong("alarma"));
        // i si es mou més de 40 m també es para
        for (int i = 0; i < 7; i++) { posicio(41.0, 2.0, 5, 0); segons(10); }
        assertTrue(p.ok("estat", "{}").optLong("alarma") > 0);
        // 0.0005° of latitude is about 55 m, more than the 40 m that cancels the alarm.
        posicio(41.0005, 2.0, 5, 1);
        segons(1);
        assertEquals(-1, p.ok("estat", "{}").optLong("alarma"));
        // sense resposta, en acabar el compte s'envia l'SMS
        for (int i = 0; i < 7; i++) { posicio(41.0005, 2.0, 5, 0); segons(10); }
        // Seventy quiet seconds raise the alarm, and twenty more run out the count, so the SMS
        // goes out with the current position.
        segons(20);
        esperaSms(1);
        assertArrayEquals(new String[]{"600999888", "Ajuda https://maps.google.com/?q=41.00050,2.00000"},
            SmsEnviats.enviats.get(0));
        // enviat is set and txtEnviat is spoken.
        assertTrue(p.ok("estat", "{}").optBoolean("enviat"));
        assertTrue(dit().contains("Avís enviat"));
    }

    SensorManager sm() { return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE); }

    /** Un sensor del telèfon, present abans que el servei arrenqui. */
    Sensor sensor(int tipus) {
        // Added before comenca so that the service finds the sensor when it registers.
        Sensor s = ShadowSensor.newInstance(tipus);
        shadowOf(sm()).addSensor(s);
        return s;
    }

    /**
     * Delivers one reading to every listener registered for the sensor.
     */
    void mesura(Sensor s, float... v) { shadowOf(sm()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, v).build()); }

    @Test public void caiguda() throws Exception {
        Sensor acc = sensor(Sensor.TYPE_ACCELEROMETER);
        comenca("{\"seguretat\":{\"telefons\":\"600999888\",\"caigudes\":true},\"txtAlarmaCaiguda\":\"Has caigut?\"}");
        posicio(41.0, 2.0, 5, 4);
        // A spike of about 58 m/s² (√(50² + 30²)) followed by 32 s lying still at gravity raises a
        // fall alarm.
        mesura(acc, 0, 50, 30);
        for (int i = 0; i < 32; i++) { mesura(acc, 0, 9.81f, 0); segons(1); }
        assertEquals("caiguda", p.ok("estat", "{}").optString("motiuAlarma"));
        assertTrue(dit().contains("Has caigut?"));
    }

    @Test public void barometre() throws Exception {
        Sensor pr = sensor(Sensor.TYPE_PRESSURE);
        comenca("{}");
        // One reading per second, cycling through the four values. The 200 hPa reading is dropped,
        // as is any value out of range.
        float[] v = {1000, 1002, 200, 1001};   // 200 hPa: fora de rang
        for (int i = 0; i < 12; i++) { mesura(pr, v[i % 4]); segons(1); }
        JSONArray bar = p.ok("estat", "{}").getJSONArray("bar");
        assertEquals(3, bar.length());   // mitjanes de 5 s
        assertEquals(1001.25, bar.getJSONArray(1).getDouble(1), 0.001);   // 1002, 1001, 1000, 1002
        // desB 2 skips the first two averages.
        assertEquals(1, p.ok("estat", "{\"desB\":2}").getJSONArray("bar").length());
    }

    @Test public void notificacioEnCurs() throws Exception {
        android.bluetooth.BluetoothGatt g = pols();
        comenca("{\"titol\":\"Gravant\",\"guia\":{\"passos\":[{\"tipus\":\"obert\",\"curt\":\"Z2\"}]}}");
        for (int i = 0; i < 3; i++) {
            SensorsTest.envia(g, Sensors.HR, Sensors.HR_MESURA, 0, 130);
            SensorsTest.envia(g, Sensors.CP, Sensors.CP_MESURA, 0, 0, 200, 0);
            posicio(41.0 + i * 0.0001, 2.0, 5, 5);
            segons(2);
        }
        Notification n = noti(ServeiSortida.NOTI);
        assertEquals("Gravant", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The body reads 0:06 elapsed, three positions 11 m apart rounded to 0,02 km, the last
        // heart rate and power, then the current step's curt text on a second line.
        assertEquals("⏱ 0:06  ·  0,02 km  ·  ❤ 130  ·  ⚡ 200 W\nZ2", textNoti());
        // The recording notification is marked as ongoing.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        p.ok("pausa", "{}");
        // Pausing changes the notification title to En pausa.
        assertEquals("En pausa", noti(ServeiSortida.NOTI).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
