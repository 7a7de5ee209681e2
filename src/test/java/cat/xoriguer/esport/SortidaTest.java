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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

/** La gravació: el servei corre com l'engega l'app, amb el rellotge, el GPS i la veu de Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cat.xoriguer.esport", shadows = SmsEnviats.class)
public class SortidaTest {
    Application app;
    Pagina p;
    ServiceController<ServeiSortida> sc;
    LocationManager lm;

    @Before public void obre() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS);
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ca"));
        SmsEnviats.enviats.clear();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        p = new Pagina();
    }

    /** comenca amb la configuració donada; el servei que demana l'app arrenca i la veu es prepara. */
    JSObject comenca(String conf) {
        JSObject r = p.ok("comenca", "{\"conf\":" + conf + "}");
        arrenca(shadowOf(app).getNextStartedService());
        return r;
    }

    void arrenca(Intent i) {
        sc = Robolectric.buildService(ServeiSortida.class, i).create().startCommand(0, 1);
        TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (t != null) shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    static void segons(int n) { ShadowLooper.idleMainLooper(n, TimeUnit.SECONDS); }

    /** Una posició del GPS ara mateix (velocitat en m/s, negativa si no en dona). */
    void posicio(double lat, double lon, float acc, float vel) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(acc); l.setAltitude(300);
        if (vel >= 0) l.setSpeed(vel);
        l.setTime(SystemClock.uptimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        Pagina.idle();
    }

    List<String> dit() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    String fitxer() throws Exception { return new String(Files.readAllBytes(Registre.fitxer(app).toPath())); }

    @Test public void gravaPuntsFcSensorsVoltesIPauses() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        android.bluetooth.BluetoothGatt g = SensorsTest.connecta(p, "00:11:22:33:44:08",
            new java.util.UUID[]{Sensors.HR, Sensors.HR_MESURA}, new java.util.UUID[]{Sensors.CP, Sensors.CP_MESURA});
        assertEquals("grava", comenca("{\"esport\":\"correr\"}").optString("estat"));
        assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());
        assertEquals("ja-grava", p.crida("comenca", "{}").error());
        for (int i = 0; i < 6; i++) {
            SensorsTest.envia(g, Sensors.HR, Sensors.HR_MESURA, 0, 130 + i);
            SensorsTest.envia(g, Sensors.CP, Sensors.CP_MESURA, 0, 0, 200, 0);
            posicio(41.0 + i * 0.0001, 2.0, 5, 3);   // 11 m cada 2 s
            segons(2);
        }
        p.ok("volta", "{}");
        JSObject e = p.ok("estat", "{}");
        assertEquals(6, e.optInt("nPunts"));
        assertEquals(5 * 11.1, e.optDouble("distancia"), 0.5);
        assertEquals(12000, e.optLong("moviment"), 1000);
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
        assertEquals(e.optLong("moviment"), r.optLong("moviment"), 1000);
        assertEquals(1, r.getJSONArray("pauses").length());
        assertTrue(r.getJSONArray("pauses").getJSONArray(0).getLong(1) > 0);
        assertEquals(6, r.optInt("nPunts"));
        posicio(41.0012, 2.0, 5, 3);  // comença un segment nou: el salt no suma
        assertEquals(e.optDouble("distancia"), p.ok("estat", "{}").optDouble("distancia"), 1e-9);

        ServeiSortida s = sc.get();
        assertEquals("atur", p.ok("atura", "{}").optString("estat"));
        assertTrue(shadowOf(s).isStoppedBySelf());
        sc.destroy();
        String f = fitxer();
        assertTrue(f.startsWith("H|correr|"));
        assertTrue(f.contains("\nV|"));
        assertTrue(f.contains("\nS|pausa|"));
        assertTrue(f.trim().substring(f.trim().lastIndexOf('\n') + 1).startsWith("M|"));
        p.ok("allibera", "{}");
        assertFalse(Registre.fitxer(app).exists());
    }
}
