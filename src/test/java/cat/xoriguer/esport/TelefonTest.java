/*
 * Robolectric tests of the phone-side plugin methods a Pagina exposes: each test calls methods by
 * name with JSON arguments, then checks the Android effects through shadows (started intents,
 * permission requests, window flags, BLE scan callbacks, simulated locations) and the events
 * gathered through escolta. SmsEnviats replaces SmsManager in every test, and its static list of
 * sent messages is cleared in obre because it outlives each test. Several checks depend on the
 * package name cat.xoriguer.esport, which shows up in the settings URI, the FileProvider authority
 * and the battery-optimisation exemption.
 */
package cat.xoriguer.esport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import substituts.SmsEnviats;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsEnviats.class)
public class TelefonTest {
    Application app;

    @Before public void obre() { app = RuntimeEnvironment.getApplication(); SmsEnviats.enviats.clear(); }

    /**
     * Each call takes the next intent off the shadow's queue of started activities, so it is read
     * right after the call that launched it; a second call would give a later intent.
     */
    Intent iniciada() { return shadowOf(app).getNextStartedActivity(); }

    /**
     * Only SEND_SMS is granted at first, so permisos reports sms true and ubicacio false, and a
     * request for ubicacio, sms and salut asks the system for the two location permissions alone.
     */
    @Test public void permisosNomesDemanaElsQueFalten() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        Pagina p = new Pagina();
        JSObject e = p.ok("permisos", "{}");
        assertTrue(e.optBoolean("sms"));
        assertFalse(e.optBoolean("ubicacio"));
        var c = p.crida("demanaPermisos", "{\"quins\":[\"ubicacio\",\"sms\",\"salut\"]}");
        // The call stays pending until the permission result comes back through
        // onRequestPermissionsResult.
        assertFalse(c.acabada());
        // ubicacio maps to fine and then coarse location, in that order.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            shadowOf(p.act).getLastRequestedPermission().requestedPermissions);
        // l'usuari accepta la ubicació
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The request code is read back from the shadow so that the result reaches the pending
        // call.
        p.act.onRequestPermissionsResult(shadowOf(p.act).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting fine location alone, without coarse, is enough for ubicacio to be true.
        assertTrue(c.resultat().optBoolean("ubicacio"));
        // ja concedits: resol de seguida, sense demanar res
        var abans = shadowOf(p.act).getLastRequestedPermission();
        // With every needed permission held, the call resolves at once.
        assertTrue(p.ok("demanaPermisos", "{\"quins\":[\"ubicacio\",\"sms\"]}").optBoolean("sms"));
        // The same last-request object shows that no new permission request was made.
        assertSame(abans, shadowOf(p.act).getLastRequestedPermission());
        p.ok("obreAjustosApp", "{}");
        Intent i = iniciada();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        // The app's details page is opened through a package: URI built from the package name.
        assertEquals(Uri.parse("package:cat.xoriguer.esport"), i.getData());
    }

    /**
     * With the GPS provider off, gpsActiu is false; without location permission, iniciaGps fails
     * with "sense-permis".
     */
    @Test public void gpsDelTelefon() {
        Pagina p = new Pagina();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(p.ok("gpsActiu", "{}").optBoolean("actiu"));
        p.ok("obreAjustosGps", "{}");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, iniciada().getAction());
        assertEquals("sense-permis", p.crida("iniciaGps", "{}").error());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(p.ok("gpsActiu", "{}").optBoolean("actiu"));
        // Listening starts before iniciaGps, so no event can be missed.
        List<JSObject> ev = p.escolta("gps");
        p.ok("iniciaGps", "{}");
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(41.61); l.setLongitude(2.29); l.setAccuracy(4.6f); l.setAltitude(212.4);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        // The simulated fix is delivered asynchronously, so ev is checked only after idling.
        Pagina.idle();
        assertEquals(1, ev.size());
        JSObject o = ev.get(0);
        assertEquals(41.61, o.optDouble("lat"), 0);
        assertEquals(2.29, o.optDouble("lon"), 0);
        // Accuracy 4.6 gives 5 and altitude 212.4 gives 212, which fits rounding to the nearest
        // whole number and rules out truncation (4) and ceiling (213).
        assertEquals(5, o.optInt("acc"));
        assertEquals(212, o.optInt("alt"));
        // t is the fix's own time, not the time it arrived.
        assertEquals(l.getTime(), o.optLong("t"));
        p.ok("aturaGps", "{}");
        shadowOf(lm).simulateLocation(l);
        Pagina.idle();
        // After aturaGps the same simulated fix adds no event, so the updates were unregistered.
        assertEquals(1, ev.size());
    }

    /**
     * With only coarse permission, iniciaGps sends a 60-second-old last known GPS fix straight
     * away, without idling; a fix with no accuracy gets acc 99, and one with no altitude gets no
     * alt key.
     */
    @Test public void gpsDonaLaDarreraPosicioSiEsRecentISenseAltitud() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Pagina p = new Pagina();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(41); l.setLongitude(2); l.setTime(System.currentTimeMillis() - 60000);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        List<JSObject> ev = p.escolta("gps");
        p.ok("iniciaGps", "{}");
        assertEquals(1, ev.size());
        assertEquals(99, ev.get(0).optInt("acc"));
        assertFalse(ev.get(0).has("alt"));
        // de més de 2 minuts: no
        l.setTime(System.currentTimeMillis() - 180000);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        // A fix 180 seconds old is not sent, so the age cutoff lies between 60 and 180 seconds.
        p.ok("iniciaGps", "{}");
        assertEquals(1, ev.size());
    }

    /**
     * Builds a raw BLE advertisement as length-type-value structures: flags, then, when servei is
     * positive, a complete list of 16-bit service UUIDs, then the complete local name;
     * ScanRecord.parseFromBytes reads it back, so the plugin sees a parsed name and UUIDs.
     */
    static ScanResult resultat(BluetoothAdapter a, String adr, String nom, int servei) {
        byte[] n = nom.getBytes();
        byte[] r = new byte[4 + 2 + n.length + (servei > 0 ? 4 : 0)];
        int i = 0;
        r[i++] = 2; r[i++] = 1; r[i++] = 6; // flags
        // The UUID goes low byte first, so 0x180D is written as 0x0D, 0x18.
        if (servei > 0) { r[i++] = 3; r[i++] = 3; r[i++] = (byte) servei; r[i++] = (byte) (servei >> 8); }
        // The length n+1 counts the type byte 9 (complete local name) plus the n name bytes; an
        // empty name gives length 1.
        r[i++] = (byte) (n.length + 1); r[i++] = 9;
        System.arraycopy(n, 0, r, i, n.length);
        // The RSSI -61 is what the dispositiu event later reports.
        return new ScanResult(a.getRemoteDevice(adr), ScanRecord.parseFromBytes(r), -61, 0);
    }

    /**
     * With Bluetooth present but off, btActiu gives hiEs true and actiu false, a scan fails with
     * "bt-apagat" instead of "sense-bt", and activaBt asks the system to turn the adapter on.
     */
    @Test public void cercaBluetooth() {
        Pagina p = new Pagina();
        BluetoothAdapter a = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(a).setEnabled(false);
        JSObject bt = p.ok("btActiu", "{}");
        assertTrue(bt.optBoolean("hiEs"));
        assertFalse(bt.optBoolean("actiu"));
        assertEquals("bt-apagat", p.crida("cercaPulsometres", "{}").error());
        p.ok("activaBt", "{}");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, iniciada().getAction());

        shadowOf(a).setEnabled(true);
        List<JSObject> trobats = p.escolta("dispositiu"), fi = p.escolta("cercaFi");
        p.ok("cercaPulsometres", "{\"segons\":5}");
        // The plugin's own callback is taken from the shadow scanner and fed results by hand.
        ScanCallback cb = shadowOf(a.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        cb.onScanResult(1, resultat(a, "00:11:22:33:44:55", "Pols", 0x180D));
        // A second result from the same address emits no new event.
        cb.onScanResult(1, resultat(a, "00:11:22:33:44:55", "Pols", 0x180D));   // repetit
        cb.onScanResult(1, resultat(a, "00:11:22:33:44:66", "Rodet", 0x1826));
        // A device with neither a name nor a service UUID emits no event.
        cb.onScanResult(1, resultat(a, "00:11:22:33:44:77", "", 0));            // soroll
        // So four results give two devices, in arrival order.
        assertEquals(2, trobats.size());
        JSObject d = trobats.get(0);
        assertEquals("00:11:22:33:44:55", d.optString("adreca"));
        assertEquals("Pols", d.optString("nom"));
        // The 0x180D service is reported as "fc" and 0x1826 as "ftms".
        assertEquals("[\"fc\"]", d.optJSONArray("tipus").toString());
        assertEquals(-61, d.optInt("rssi"));
        assertEquals("[\"ftms\"]", trobats.get(1).optJSONArray("tipus").toString());
        // Running five simulated seconds reaches the "segons":5 limit: exactly one cercaFi is sent
        // and the callback is removed from the scanner.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, fi.size());
        assertTrue(shadowOf(a.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // aturada a mà: no hi ha cercaFi
        p.ok("cercaPulsometres", "{}");
        p.ok("aturaCerca", "{}");
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
        // A scan stopped by aturaCerca sends no cercaFi even after 20 simulated seconds, and its
        // callback is gone as well.
        assertEquals(1, fi.size());
        assertTrue(shadowOf(a.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /**
     * The adapter is marked unsupported before the Pagina is built, which gives hiEs false and the
     * error "sense-bt".
     */
    @Test public void senseBluetooth() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Pagina p = new Pagina();
        assertFalse(p.ok("btActiu", "{}").optBoolean("hiEs"));
        assertEquals("sense-bt", p.crida("cercaPulsometres", "{}").error());
    }

    /**
     * comparteix decodes the base64 content into the cache folder exporta and writes the name with
     * / and : turned into _, so "a/b:c.gpx" becomes a_b_c.gpx.
     */
    @Test public void comparteixUnFitxer() throws Exception {
        Pagina p = new Pagina();
        String b64 = Base64.encodeToString("<gpx/>".getBytes(), Base64.NO_WRAP);
        p.ok("comparteix", "{\"nom\":\"a/b:c.gpx\",\"base64\":\"" + b64 + "\",\"titol\":\"Envia\"}");
        File f = new File(app.getCacheDir(), "exporta/a_b_c.gpx");
        assertEquals("<gpx/>", new String(Files.readAllBytes(f.toPath())));
        Intent tria = iniciada();
        // The file is offered through a chooser that wraps the send intent.
        assertEquals(Intent.ACTION_CHOOSER, tria.getAction());
        Intent envia = tria.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri u = envia.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The file is shared as a content URI from the app's FileProvider authority, not as a file
        // path, and with the GPX MIME type.
        assertEquals("content", u.getScheme());
        assertEquals("cat.xoriguer.esport.fileprovider", u.getAuthority());
        assertTrue(u.getPath().endsWith("/a_b_c.gpx"));
        assertEquals("application/gpx+xml", envia.getType());
    }

    @Test public void bateriaPantallaIEnllacos() throws Exception {
        Pagina p = new Pagina();
        // bateria reports lliure only once the package is exempt from battery optimisation.
        assertFalse(p.ok("bateria", "{}").optBoolean("lliure"));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
            .setIgnoringBatteryOptimizations("cat.xoriguer.esport", true);
        assertTrue(p.ok("bateria", "{}").optBoolean("lliure"));
        p.ok("demanaBateria", "{}");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, iniciada().getAction());
        // Starting ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS needs this permission declared by
        // the package.
        assertTrue(List.of(app.getPackageManager().getPackageInfo("cat.xoriguer.esport",
            PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));

        int pantalla = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        p.ok("pantalla", "{\"encesa\":true}");
        // Masking with FLAG_KEEP_SCREEN_ON keeps the window's other flags out of the comparison.
        assertEquals(pantalla, p.act.getWindow().getAttributes().flags & pantalla);
        // An argument without encesa clears the flag, as false would.
        p.ok("pantalla", "{}");
        assertEquals(0, p.act.getWindow().getAttributes().flags & pantalla);

        p.ok("obreUrl", "{\"url\":\"https://www.strava.com/oauth/authorize\"}");
        Intent i = iniciada();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The URL reaches the ACTION_VIEW intent unchanged.
        assertEquals("https://www.strava.com/oauth/authorize", i.getDataString());
    }

    /**
     * A pressure sensor and the telephony feature are added before the Pagina is built; telefon
     * then reports barometre and sms true, accelerometre false and android 35.
     */
    @Test public void telefonIProvaSms() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Pagina p = new Pagina();
        JSObject t = p.ok("telefon", "{}");
        assertTrue(t.optBoolean("barometre"));
        assertFalse(t.optBoolean("accelerometre"));
        assertTrue(t.optBoolean("sms"));
        assertEquals(35, t.optInt("android"));
        // Without SEND_SMS, provaSms resolves with ok false rather than an error, and nothing
        // reaches SmsManager.
        assertFalse(p.ok("provaSms", "{\"telefons\":\"600111222\",\"text\":\"prova\"}").optBoolean("ok"));
        assertTrue(SmsEnviats.enviats.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // The list "600111222; 600333444," is split on ; and , with spaces trimmed and the empty
        // last entry dropped, so two messages go out, in list order.
        assertTrue(p.ok("provaSms", "{\"telefons\":\"600111222; 600333444,\",\"text\":\"prova\"}").optBoolean("ok"));
        assertEquals(2, SmsEnviats.enviats.size());
        assertEquals("600333444", SmsEnviats.enviats.get(1)[0]);
        // Each record holds the number and the rejoined text.
        assertEquals("prova", SmsEnviats.enviats.get(1)[1]);
    }
}
