/*
 * Exposes native Android features to the Capacitor WebView: permission status and requests, phone
 * GPS fixes, a timed Bluetooth LE scan for sports sensors, sensor connections held by Sensors, and
 * recording control that drives the static state in Registre and the ServeiSortida foreground
 * service, plus sharing, uploads, Health Connect and settings shortcuts. Results go back either by
 * resolving the PluginCall or as events through notifyListeners ("gps", "dispositiu", "cercaFi",
 * "sensors", "accio"). GPS and scan state live in instance fields driven from a main-looper
 * handler, while recording state lives in Registre fields changed under synchronized
 * (Registre.class). load publishes the live instance in the static jo, and handleOnDestroy tears
 * GPS and the scan down.
 */
package cat.xoriguer.esport;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Pont de Capacitor cap al JS: GPS del telèfon, cerca i connexió dels
 * pulsòmetres Bluetooth i control del servei de gravació en
 * segon pla. La gravació en si la fa ServeiSortida, no la WebView.
 */
@CapacitorPlugin(
    name = "XoriguerEsport",
    permissions = {
        @Permission(alias = "ubicacio", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }),
        @Permission(alias = "bluetooth", strings = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }),
        @Permission(alias = "notificacions", strings = {
            Manifest.permission.POST_NOTIFICATIONS }),
        @Permission(alias = "sms", strings = {
            Manifest.permission.SEND_SMS }),
        @Permission(alias = "salut", strings = {
            SalutConnect.P_EXERCICI,
            SalutConnect.P_DISTANCIA,
            SalutConnect.P_CALORIES,
            SalutConnect.P_FC,
            SalutConnect.P_DESNIVELL,
            SalutConnect.P_POTENCIA })
    })
public class XoriguerEsport extends Plugin {

    /** Instància viva (per a notificacions d'acció que criden el servei). */
    static volatile XoriguerEsport jo;
    /** Acció pendent (del giny/notificació) que la web no ha recollit encara. */
    static volatile String accioPendent = null;

    // The action is stored before the event is sent and stays set afterwards, so accioInici can
    // still return it when no instance is loaded or the web missed the event; jo is volatile, so
    // it is read once into a local to avoid a null between the check and the call.
    static void accio(String nom) {
        accioPendent = nom;
        XoriguerEsport p = jo;
        if (p != null) {
            p.notifyListeners("accio", new JSObject().put("accio", nom));
        }
    }

    // ---------- GPS ----------
    private LocationManager lm;
    // Non-null only while updates are requested; aturaGpsIntern unregisters it and resets it,
    // while lm is kept.
    private LocationListener gps;

    // ---------- Cerca BLE ----------
    private BluetoothLeScanner escaner;
    // stopScan needs the same callback instance that was passed to startScan, so it is kept here
    // until the scan stops.
    private ScanCallback cercaCb;
    // GPS setup and teardown and the scan's end timer all run on this main-looper handler, so they
    // are ordered with each other.
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Holds address plus known-type count for the current scan so each device yields one
    // "dispositiu" event despite repeated advertisements; it is cleared at the start of every
    // scan.
    private final Set<String> vistos = new HashSet<>();
    // Posted with a delay by cercaPulsometres; its "cercaFi" carries an empty object, unlike
    // onScanFailed, which adds an "error" code.
    private final Runnable fiCerca = () -> {
        aturaCercaIntern();
        notifyListeners("cercaFi", new JSObject());
    };

    // Every time the Sensors object calls oient, the web gets a "sensors" event carrying the same
    // snapshot infoSensors builds for call results.
    @Override public void load() {
        jo = this;
        Sensors.de(getContext()).oient = () -> notifyListeners("sensors", infoSensors());
    }

    // ---------- Permisos ----------

    private boolean tePermis(String permis) {
        return ContextCompat.checkSelfPermission(getContext(), permis)
            == PackageManager.PERMISSION_GRANTED;
    }

    // Bluetooth counts as granted below API 31 and notifications below API 33, since those runtime
    // permissions are not requested on older levels; "salut" is true only when Health Connect is
    // available and granted.
    private JSObject estatPermisos() {
        JSObject o = new JSObject();
        o.put("ubicacio", tePermis(Manifest.permission.ACCESS_FINE_LOCATION));
        o.put("ubicacioAprox", tePermis(Manifest.permission.ACCESS_COARSE_LOCATION));
        boolean bt = Build.VERSION.SDK_INT < 31
            || (tePermis(Manifest.permission.BLUETOOTH_SCAN) && tePermis(Manifest.permission.BLUETOOTH_CONNECT));
        o.put("bluetooth", bt);
        o.put("notificacions", Build.VERSION.SDK_INT < 33
            || tePermis(Manifest.permission.POST_NOTIFICATIONS));
        o.put("sms", tePermis(Manifest.permission.SEND_SMS));

        boolean salut = SalutConnect.disponible(getContext())
            && SalutConnect.tePermisos(getContext());
        o.put("salut", salut);
        return o;
    }

    @PluginMethod
    public void permisos(PluginCall call) {
        call.resolve(estatPermisos());
    }

    @PluginMethod
    public void demanaPermisos(PluginCall call) {
        // Collects only the aliases that still need a prompt: ones not requested on this API
        // level, already granted, or "salut" when Health Connect is unavailable are skipped.
        // Example: quins ["ubicacio","sms"] with fine location granted and SMS not gives falten
        // ["sms"].
        List<String> falten = new ArrayList<>();
        // A missing or malformed "quins" list makes this block throw; the catch keeps whatever was
        // gathered, so the call still answers, with the current status if nothing was collected.
        try {
            JSArray vol = call.getArray("quins");
            for (Object o : vol.toList()) {
                String q = String.valueOf(o);
                if ("bluetooth".equals(q) && Build.VERSION.SDK_INT < 31) continue;
                if ("notificacions".equals(q) && Build.VERSION.SDK_INT < 33) continue;
                if ("ubicacio".equals(q) && tePermis(Manifest.permission.ACCESS_FINE_LOCATION)) continue;
                if ("bluetooth".equals(q)
                    && tePermis(Manifest.permission.BLUETOOTH_CONNECT)
                    && tePermis(Manifest.permission.BLUETOOTH_SCAN)) continue;
                if ("notificacions".equals(q) && tePermis(Manifest.permission.POST_NOTIFICATIONS)) continue;
                if ("sms".equals(q) && tePermis(Manifest.permission.SEND_SMS)) continue;
                if ("salut".equals(q)
                    && (!SalutConnect.disponible(getContext())
                        || SalutConnect.tePermisos(getContext()))) continue;
                falten.add(q);
            }
        } catch (Exception ignored) {}
        // Nothing left to ask, so it resolves at once without showing any system prompt.
        if (falten.isEmpty()) {
            call.resolve(estatPermisos());
            return;
        }
        // Capacitor prompts for these aliases, which must match the @Permission declarations, and
        // then calls permisosFets with the same call.
        requestPermissionForAliases(falten.toArray(new String[0]), call, "permisosFets");
    }

    @PermissionCallback
    private void permisosFets(PluginCall call) {
        // Resolves with the fresh status rather than with the user's answer, so the web rereads
        // each boolean.
        call.resolve(estatPermisos());
    }

    @PluginMethod
    public void obreAjustosApp(PluginCall call) {
        // Opens this app's details page in system settings; FLAG_ACTIVITY_NEW_TASK is needed
        // because it starts from the plugin context, not from an activity.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    // ---------- GPS ----------

    @PluginMethod
    public void gpsActiu(PluginCall call) {
        LocationManager l = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        JSObject r = new JSObject();
        // Only the GPS provider is checked; whether network location is on does not affect
        // "actiu".
        r.put("actiu", l != null && l.isProviderEnabled(LocationManager.GPS_PROVIDER));
        call.resolve(r);
    }

    @PluginMethod
    public void obreAjustosGps(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    @PluginMethod
    public void iniciaGps(PluginCall call) {
        // Rejects only when neither fine nor coarse location is granted; either one lets the
        // request go on.
        if (!tePermis(Manifest.permission.ACCESS_FINE_LOCATION)
            && !tePermis(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            call.reject("sense-permis");
            return;
        }
        // Runs on the main handler so it is ordered with the teardown that aturaGps posts; the
        // call resolves or rejects from inside this task.
        handler.post(() -> {
            // Removes any earlier listener first, so repeated iniciaGps calls do not stack
            // listeners that would send duplicate fixes.
            aturaGpsIntern();
            lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            gps = new LocationListener() {
                @Override public void onLocationChanged(Location loc) {
                    JSObject o = new JSObject();
                    o.put("lat", loc.getLatitude());
                    o.put("lon", loc.getLongitude());
                    // Accuracy is rounded to whole metres and reported as 99 when the fix carries
                    // none.
                    o.put("acc", loc.hasAccuracy() ? Math.round(loc.getAccuracy()) : 99);
                    // Altitude is left out, not set to zero, when the fix has none, so the web has
                    // to handle the missing key.
                    if (loc.hasAltitude()) o.put("alt", Math.round(loc.getAltitude()));
                    // Uses the fix's own timestamp, so the cached fix replayed below keeps its
                    // older time.
                    o.put("t", loc.getTime());
                    notifyListeners("gps", o);
                }
                @Override public void onProviderEnabled(String p) {}
                @Override public void onProviderDisabled(String p) {}
                @Override public void onStatusChanged(String p, int s, Bundle b) {}
            };
            try {
                Location ultima = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A last-known fix is replayed only if under 120000 ms old: a fix from 90 s ago is
                // sent at once, one from 3 minutes ago is dropped.
                if (ultima != null && System.currentTimeMillis() - ultima.getTime() < 120000) {
                    gps.onLocationChanged(ultima);
                }
                // GPS fixes every 1000 ms with a minimum distance of 0, so fixes keep coming while
                // standing still.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gps, Looper.getMainLooper());
                try {
                    // Network fixes every 5000 ms go to the same listener and the same "gps"
                    // event; if this request fails, GPS alone carries on.
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, gps, Looper.getMainLooper());
                } catch (Exception ignored) {}
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // Can be called when nothing is running: it only unregisters when both the manager and a
    // listener exist.
    private void aturaGpsIntern() {
        if (lm != null && gps != null) {
            try { lm.removeUpdates(gps); } catch (Exception ignored) {}
        }
        gps = null;
    }

    @PluginMethod
    public void aturaGps(PluginCall call) {
        // The stop is posted, so it runs after any pending iniciaGps task; the call resolves
        // before the updates are actually removed.
        handler.post(this::aturaGpsIntern);
        call.resolve();
    }

    // ---------- Bluetooth ----------

    private BluetoothAdapter adaptador() {
        // Returns null when the system has no Bluetooth service, which btActiu reports as hiEs
        // false.
        BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bm == null ? null : bm.getAdapter();
    }

    @PluginMethod
    public void btActiu(PluginCall call) {
        BluetoothAdapter a = adaptador();
        JSObject r = new JSObject();
        r.put("hiEs", a != null);
        r.put("actiu", a != null && a.isEnabled());
        call.resolve(r);
    }

    @PluginMethod
    public void activaBt(PluginCall call) {
        try {
            // Resolves as soon as the system dialog is launched, not when the user answers, so the
            // web must check btActiu again.
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void cercaPulsometres(PluginCall call) {
        // Rejects with "sense-bt" when there is no adapter and with "bt-apagat" when it is off or
        // gives no LE scanner.
        BluetoothAdapter a = adaptador();
        if (a == null) {
            call.reject("sense-bt");
            return;
        }
        if (!a.isEnabled()) {
            call.reject("bt-apagat");
            return;
        }
        // Stops the previous scan and cancels its pending timer before vistos is cleared, so
        // results from the old callback cannot mix into the new scan.
        aturaCercaIntern();
        escaner = a.getBluetoothLeScanner();
        if (escaner == null) {
            call.reject("bt-apagat");
            return;
        }
        vistos.clear();
        cercaCb = new ScanCallback() {
            @Override public void onScanResult(int cbType, ScanResult r) { trobat(r); }
            @Override public void onBatchScanResults(List<ScanResult> rs) {
                for (ScanResult r : rs) trobat(r);
            }
            // The pending fiCerca timer is left in place, so it later runs and sends its own
            // "cercaFi" with no error.
            @Override public void onScanFailed(int code) {
                notifyListeners("cercaFi", new JSObject().put("error", code));
            }
        };
        try {
            // Sense filtres: també es volen els dispositius que només anuncien el nom
            ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // Low-latency mode trades battery for quicker results during the short, timed search.
            escaner.startScan(null, settings, cercaCb);
        } catch (Exception e) {
            call.reject(e.getMessage());
            return;
        }
        // Defaults to 12 seconds; segons 20 schedules fiCerca after 20000 ms. The call resolves
        // now and devices arrive as "dispositiu" events; if startScan threw, no timer was set.
        int segons = call.getInt("segons", 12);
        handler.postDelayed(fiCerca, segons * 1000L);
        call.resolve();
    }

    // Takes the name from the device and, when that is empty, from the advertised name in the scan
    // record; the advertised service UUIDs are matched against the Sensors constants to build the
    // type list.
    private void trobat(ScanResult r) {
        try {
            BluetoothDevice d = r.getDevice();
            ScanRecord rec = r.getScanRecord();
            String nom = d.getName();
            if ((nom == null || nom.isEmpty()) && rec != null) nom = rec.getDeviceName();
            JSArray tipus = new JSArray();
            if (rec != null && rec.getServiceUuids() != null) {
                for (ParcelUuid pu : rec.getServiceUuids()) {
                    UUID u = pu.getUuid();
                    if (Sensors.HR.equals(u)) tipus.put("fc");
                    else if (Sensors.CSC.equals(u)) tipus.put("csc");
                    else if (Sensors.CP.equals(u)) tipus.put("pot");
                    else if (Sensors.FTMS.equals(u)) tipus.put("ftms");
                }
            }
            // The flag sent as "fc" is this value, so it is true for any known type, not only
            // heart rate.
            boolean conegut = tipus.length() > 0;
            // Dispositius sense servei anunciat i sense nom: soroll
            if (!conegut && (nom == null || nom.isEmpty())) return;
            String adr = d.getAddress();
            // Because the key counts types, a device first seen with no known service (count 0) is
            // reported again once an advertisement lists one (count 1).
            String clau = adr + tipus.length();
            if (vistos.contains(clau)) return;
            vistos.add(clau);
            JSObject o = new JSObject();
            o.put("adreca", adr);
            o.put("nom", nom == null ? "" : nom);
            o.put("fc", conegut);
            o.put("tipus", tipus);
            o.put("rssi", r.getRssi());
            notifyListeners("dispositiu", o);
        } catch (SecurityException ignored) {}
    }

    // Cancels the timer first, so a manual stop never produces a later "cercaFi"; the scanner is
    // kept and only the callback is cleared.
    private void aturaCercaIntern() {
        handler.removeCallbacks(fiCerca);
        if (escaner != null && cercaCb != null) {
            try { escaner.stopScan(cercaCb); } catch (Exception ignored) {}
        }
        cercaCb = null;
    }

    @PluginMethod
    public void aturaCerca(PluginCall call) {
        // No "cercaFi" event is sent for a manual stop; the web learns only from this call
        // resolving.
        aturaCercaIntern();
        call.resolve();
    }

    // ---------- Connexions ----------

    private JSObject infoSensors() {
        // Builds one entry per connection (adreca, nom, estat, bateria, tipus) and then the live
        // readings. "bpm" is always present, while vel, cad and pot appear only when non-negative.
        // Speed is rounded to two decimals: 12.3456 becomes round(1234.56) = 1235, then 12.35.
        Sensors ss = Sensors.de(getContext());
        JSObject o = new JSObject();
        JSArray a = new JSArray();
        for (Sensors.Connexio c : ss.conns.values()) {
            JSObject e = new JSObject();
            e.put("adreca", c.adreca);
            e.put("nom", c.nom);
            e.put("estat", c.estat);
            e.put("bateria", c.bateria);
            JSArray t = new JSArray();
            if (c.fc) t.put("fc");
            if (c.csc) t.put("csc");
            if (c.pot) t.put("pot");
            if (c.ftms) t.put("ftms");
            e.put("tipus", t);
            a.put(e);
        }
        o.put("llista", a);
        o.put("bpm", ss.bpm());
        if (ss.vel() >= 0) o.put("vel", Math.round(ss.vel() * 100.0) / 100.0);
        if (ss.cad() >= 0) o.put("cad", ss.cad());
        if (ss.pot() >= 0) o.put("pot", ss.pot());
        o.put("rodet", ss.teRodet());
        o.put("erg", ss.erg);
        return o;
    }

    @PluginMethod
    public void connectaSensor(PluginCall call) {
        // "adreca" is required and rejected with "sense-adreca" if missing; "nom" defaults to an
        // empty string.
        String adr = call.getString("adreca");
        if (adr == null) {
            call.reject("sense-adreca");
            return;
        }
        // BLUETOOTH_CONNECT is checked only from API 31, where it exists as a runtime permission.
        if (Build.VERSION.SDK_INT >= 31 && !tePermis(Manifest.permission.BLUETOOTH_CONNECT)) {
            call.reject("sense-permis");
            return;
        }
        Sensors.de(getContext()).connecta(adr, call.getString("nom", ""));
        // The snapshot shows the state at this moment; later changes reach the web as "sensors"
        // events through the listener set in load.
        call.resolve(infoSensors());
    }

    @PluginMethod
    public void desconnectaSensor(PluginCall call) {
        String adr = call.getString("adreca");
        // Without an address, every connection is closed instead of one.
        if (adr == null) Sensors.de(getContext()).desconnectaTot();
        else Sensors.de(getContext()).desconnecta(adr);
        call.resolve(infoSensors());
    }

    @PluginMethod
    public void sensors(PluginCall call) {
        call.resolve(infoSensors());
    }

    @PluginMethod
    public void roda(PluginCall call) {
        // Sets the field directly, using 2.105 when the call gives no "circ".
        Sensors.de(getContext()).circ = call.getDouble("circ", 2.105);
        call.resolve();
    }

    // ---------- Gravació (la governa el servei) ----------

    @PluginMethod
    public void comenca(PluginCall call) {
        // Refuses only while the service is alive and Registre is not in "atur"; a live service
        // with a stopped recording may start again.
        if (ServeiSortida.viu != null && !"atur".equals(Registre.estat)) {
            call.reject("ja-grava");
            return;
        }
        // The configuration defaults to empty, with ambGps true and sport "altre"; the whole
        // object is also passed on as its JSON string.
        JSObject conf = call.getObject("conf", new JSObject());
        boolean ambGps = conf.optBoolean("ambGps", true);
        // Registre is reset before the service is started, so the service's "comenca" action finds
        // fresh state.
        Registre.reinicia(getContext(), conf.optString("esport", "altre"), conf.toString(), ambGps);
        Intent i = new Intent(getContext(), ServeiSortida.class);
        i.setAction("comenca");
        try {
            // Android requires a service started this way to call startForeground promptly; the
            // call resolves with the state right after the start request.
            ContextCompat.startForegroundService(getContext(), i);
            call.resolve(Registre.estat(0, 0));
        } catch (Exception e) {
            // Si el servei no arrenca, la gravació no es queda a mitges
            Registre.allibera(getContext());
            call.reject("no-servei: " + e.getMessage());
        }
    }

    @PluginMethod
    public void pausa(PluginCall call) {
        long ara = System.currentTimeMillis();
        // The same Registre.class lock guards repren, atura and continua, so the state check and
        // the change are atomic with respect to them.
        synchronized (Registre.class) {
            if ("grava".equals(Registre.estat)) {
                // An auto-pause is closed with a "repren" entry before the manual "pausa" entry,
                // so the log never shows two pauses in a row.
                if (Registre.autoPausat) {
                    Registre.autoPausat = false;
                    Registre.canviEstat("repren", ara);
                }
                Registre.estat = "pausa";
                Registre.canviEstat("pausa", ara);
            }
        }
        // The refresh, the optional spoken text and the state reply happen even when the state was
        // not "grava" and nothing changed.
        ServeiSortida.refresca();
        ServeiSortida.diu(call.getString("diu"));
        call.resolve(Registre.estat(Integer.MAX_VALUE, Integer.MAX_VALUE));
    }

    @PluginMethod
    public void repren(PluginCall call) {
        long ara = System.currentTimeMillis();
        synchronized (Registre.class) {
            if ("pausa".equals(Registre.estat)) {
                // Only a manual pause is resumed; it also raises Registre.nouSegment along with
                // the "repren" entry.
                Registre.estat = "grava";
                Registre.nouSegment = true;
                Registre.canviEstat("repren", ara);
            }
        }
        ServeiSortida.refresca();
        ServeiSortida.diu(call.getString("diu"));
        call.resolve(Registre.estat(Integer.MAX_VALUE, Integer.MAX_VALUE));
    }

    @PluginMethod
    public void volta(PluginCall call) {
        // Si hi ha navegació activa, el botó avança al pas següent de la
        // guia en comptes de marcar cap volta
        if (ServeiSortida.teGuia()) {
            ServeiSortida.pasSeguent();
            call.resolve(new JSObject().put("pas", true));
            return;
        }
        // The lap is stamped with the current time in ms; the optional "diu" text is then spoken.
        Registre.volta(System.currentTimeMillis());
        ServeiSortida.diu(call.getString("diu"));
        call.resolve();
    }

    @PluginMethod
    public void estat(PluginCall call) {
        // The four values default to 0 when the call omits them and go to Registre.estat
        // unchanged.
        call.resolve(Registre.estat(
            call.getInt("desP", 0), call.getInt("desF", 0),
            call.getInt("desS", 0), call.getInt("desB", 0)));
    }

    /** Atura la gravació, escriu el resum final al Registre i para el servei. */
    @PluginMethod
    public void atura(PluginCall call) {
        // Acaba el seguiment abans de tancar
        ServeiSortida.fiSeguiment();
        // The summary line "M|moviment|distancia|revsRoda" is written only when the state is not
        // already "atur", so a repeated atura adds no second summary. Distance is rounded to one
        // decimal: 1234.56 gives round(12345.6) = 12346, then 1234.6. buida runs in both cases.
        synchronized (Registre.class) {
            if (!"atur".equals(Registre.estat)) {
                Registre.escriu("M|" + Registre.moviment + "|"
                    + (Math.round(Registre.distancia * 10.0) / 10.0) + "|" + Registre.revsRoda);
                Registre.estat = "atur";
            }
            Registre.buida();
        }
        // The service is stopped only after the state is "atur" and the summary is written.
        ServeiSortida.atura(getContext());
        call.resolve(Registre.estat(0, 0));
    }

    /** Descarta l'estat i el fitxer de la sortida. */
    @PluginMethod
    public void allibera(PluginCall call) {
        // Si encara corre el servei, primer l'atura
        if (ServeiSortida.viu != null) ServeiSortida.atura(getContext());
        // Runs whether or not the service was alive and clears the state and file of the
        // recording.
        Registre.allibera(getContext());
        call.resolve();
    }

    /** Hi ha una sortida pendent al disc (o encara en directe)? */
    @PluginMethod
    public void pendent(PluginCall call) {
        // Three answers: a live recording gives hiHa false with grava true; a file on disk that
        // loads gives the loaded state plus hiHa true; anything else gives hiHa false alone.
        JSObject o = new JSObject();
        if (ServeiSortida.viu != null && !"atur".equals(Registre.estat)) {
            o.put("hiHa", false);
            o.put("grava", true);
        } else if (Registre.fitxer(getContext()).exists() && Registre.carrega(getContext())) {
            o = Registre.estat(0, 0);
            o.put("hiHa", true);
        } else {
            o.put("hiHa", false);
        }
        call.resolve(o);
    }

    /** Reprèn la sortida trencada: arrenca el servei des del disc. */
    @PluginMethod
    public void continua(PluginCall call) {
        // Reopens the file on disk and sets the state to "pausa" under the lock, so the resumed
        // recording starts paused until repren is called.
        synchronized (Registre.class) {
            Registre.obre(getContext());
            Registre.estat = "pausa";
        }
        Intent i = new Intent(getContext(), ServeiSortida.class);
        i.setAction("continua");
        try {
            ContextCompat.startForegroundService(getContext(), i);
            call.resolve(Registre.estat(0, 0));
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /**
     * Comparteix un fitxer (GPX, CSV…) amb el selector de compartició
     * d'Android. Rep el contingut en base64 (o com a text), l'escriu en un
     * fitxer temporal a la cache i el comparteix via FileProvider.
     */
    @PluginMethod
    public void comparteix(PluginCall call) {
        try {
            // Replaces \ / : * ? " < > | with underscores so the name stays a single file name
            // inside the exporta folder; "a/b:c.gpx" becomes "a_b_c.gpx".
            String nom = call.getString("nom", "sortida.gpx").replaceAll("[\\\\/:*?\"<>|]", "_");
            File dir = new File(getContext().getCacheDir(), "exporta");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // Reusing a name overwrites the earlier export in the cache.
            File fitxer = new File(dir, nom);
            String b64 = call.getString("base64");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(fitxer)) {
                // Base64 content wins when present, otherwise "text" is written as UTF-8; with
                // neither, an empty file is shared.
                byte[] dades = (b64 != null)
                    ? Base64.decode(b64, Base64.DEFAULT)
                    : call.getString("text", "").getBytes(java.nio.charset.StandardCharsets.UTF_8);
                out.write(dades);
            }
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws and the call is rejected.
            Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", fitxer);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(call.getString("mime", "application/gpx+xml"));
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_SUBJECT, nom);
            // The read grant is set on both the send intent and the chooser so the chosen app can
            // open the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, call.getString("titol", nom));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // ---------- Bateria (Doze) ----------

    @PluginMethod
    public void bateria(PluginCall call) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        JSObject r = new JSObject();
        // "lliure" is true only when this package is exempt from battery optimizations.
        r.put("lliure", pm != null
            && pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        call.resolve(r);
    }

    @PluginMethod
    public void demanaBateria(PluginCall call) {
        try {
            // Tries the direct exemption dialog for this package first and, if it cannot start,
            // falls back to the general optimization list; the call resolves in every case.
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            try {
                Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Exception ignored) {}
        }
        call.resolve();
    }

    /** Manté la pantalla encesa o deixa que s'apagui. */
    @PluginMethod
    public void pantalla(PluginCall call) {
        // "encesa" defaults to false; window flags must change on the UI thread, so the call
        // resolves before the flag is applied.
        boolean on = Boolean.TRUE.equals(call.getBoolean("encesa", false));
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
        call.resolve();
    }

    // ---------- Navegació amb veu ----------

    /** Li dona al servei el traçat per calcular les indicacions. */
    @PluginMethod
    public void posaRuta(PluginCall call) {
        JSArray pts = call.getArray("pts");
        // A missing "pts" sends "[]", so the service receives an empty route rather than null.
        ServeiSortida.posaRuta(pts == null ? "[]" : pts.toString());
        call.resolve();
    }

    @PluginMethod
    public void seguentPas(PluginCall call) {
        ServeiSortida.pasSeguent();
        call.resolve();
    }

    @PluginMethod
    public void esticBe(PluginCall call) {
        ServeiSortida.be();
        call.resolve();
    }

    /** Digues un text amb la veu del sistema (per als avisos de la web). */
    @PluginMethod
    public void parla(PluginCall call) {
        ServeiSortida.diu(call.getString("text"));
        call.resolve();
    }

    // ---------- Pendent del rodet ----------

    @PluginMethod
    public void pendentRodet(PluginCall call) {
        // Missing "g" passes 0.0 to Sensors.pendent.
        Sensors.de(getContext()).pendent(call.getDouble("g", 0.0));
        call.resolve();
    }

    // ---------- Obrir una adreça a fora ----------

    /** Obre un enllaç: Android el pot passar a l'app instal·lada. */
    @PluginMethod
    public void obreUrl(PluginCall call) {
        try {
            // Any failure to parse the address or start an activity for it is returned as a
            // rejection.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(call.getString("url", "")));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // ---------- Puja directa a Strava (multipart) ----------

    /** Puja el GPX a Strava des de l'app i retorna codi i resposta. */
    @PluginMethod
    public void stravaPuja(PluginCall call) {
        // Token and GPX are read on the calling thread; the upload runs on a new thread because
        // Android forbids network I/O on the main thread.
        final String tok = call.getString("token", "");
        final String gpx = call.getString("gpx", "");
        new Thread(() -> {
            try {
                // nanoTime makes the multipart boundary differ between uploads so it is unlikely
                // to occur inside the GPX.
                String frontera = "----xoriguer" + System.nanoTime();
                java.net.HttpURLConnection con = (java.net.HttpURLConnection)
                    new java.net.URL("https://www.strava.com/api/v3/uploads").openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                // Waits 20 s to connect and 60 s between reads before throwing, which rejects the
                // call.
                con.setConnectTimeout(20000);
                con.setReadTimeout(60000);
                con.setRequestProperty("Authorization", "Bearer " + tok);
                con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + frontera);
                StringBuilder camps = new StringBuilder();
                // Each pair becomes one text part; "trainer" is "1" only when "rodet" is true, and
                // external_id is the given id plus ".gpx".
                String[][] af = {
                    {"data_type", "gpx"},
                    {"name", call.getString("nom", "")},
                    {"description", call.getString("descripcio", "")},
                    {"external_id", call.getString("id", "") + ".gpx"},
                    {"trainer", Boolean.TRUE.equals(call.getBoolean("rodet", false)) ? "1" : "0"}
                };
                for (String[] cf : af) {
                    camps.append("--").append(frontera)
                        .append("\r\nContent-Disposition: form-data; name=\"").append(cf[0]).append("\"\r\n\r\n")
                        .append(cf[1]).append("\r\n");
                }
                // The file part header is written last among the headers, followed by the raw GPX
                // bytes and the closing boundary with its trailing "--".
                camps.append("--").append(frontera)
                    .append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"sortida.gpx\"\r\n"
                        + "Content-Type: application/gpx+xml\r\n\r\n");
                try (java.io.OutputStream os = con.getOutputStream()) {
                    os.write(camps.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    os.write(gpx.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    os.write(("\r\n--" + frontera + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                // Every HTTP status resolves: codes of 400 and above read the error stream
                // instead, so a 401 resolves with codi 401 and its body, and only exceptions
                // reject.
                int codi = con.getResponseCode();
                java.io.InputStream is = codi < 400 ? con.getInputStream() : con.getErrorStream();
                StringBuilder resp = new StringBuilder();
                if (is != null) {
                    try (java.io.BufferedReader rd = new java.io.BufferedReader(
                            new java.io.InputStreamReader(is, java.nio.charset.StandardCharsets.UTF_8))) {
                        String ln;
                        while ((ln = rd.readLine()) != null) resp.append(ln);
                    }
                }
                JSObject r = new JSObject();
                r.put("codi", codi);
                r.put("resposta", resp.toString());
                call.resolve(r);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        }).start();
    }

    // ---------- Mode ERG del rodet ----------

    /** Passa al rodet la potència demanada (W) i retorna l'estat dels sensors. */
    @PluginMethod
    public void erg(PluginCall call) {
        // A missing "w" passes -1 to Sensors.erg; the reply is the sensor snapshot after the call.
        Sensors.de(getContext()).erg(call.getInt("w", -1));
        call.resolve(infoSensors());
    }

    // ---------- Sensors del telèfon i canals extra ----------

    /** Què hi ha disponible: baròmetre, acceleròmetre,
     *  telefonia (SMS) i Health Connect (salut). */
    @PluginMethod
    public void telefon(PluginCall call) {
        // Reports which hardware is present and the API level, without requesting any permission.
        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        JSObject o = new JSObject();
        o.put("barometre", sm != null && sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null);
        o.put("accelerometre", sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
        o.put("sms", getContext().getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
        o.put("salut", SalutConnect.disponible(getContext()));
        o.put("android", Build.VERSION.SDK_INT);
        call.resolve(o);
    }

    /** Envia un SMS de prova i diu si ha anat bé. */
    @PluginMethod
    public void provaSms(PluginCall call) {
        // The "telefons" string is passed whole to ServeiSortida.enviaSms, and "ok" is its boolean
        // result.
        boolean ok = ServeiSortida.enviaSms(getContext(),
            call.getString("telefons", ""), call.getString("text", ""));
        call.resolve(new JSObject().put("ok", ok));
    }

    /** Desa el contingut que ha de mostrar el giny. */
    @PluginMethod
    public void giny(PluginCall call) {
        // The four strings default to empty and are saved through GinyEsport.desa.
        GinyEsport.desa(getContext(), call.getString("linia1", ""), call.getString("linia2", ""),
            call.getString("boto", ""), call.getString("icona", ""));
        call.resolve();
    }

    /** Recull (i buida) l'acció pendent que ha posat el giny o la notificació. */
    @PluginMethod
    public void accioInici(PluginCall call) {
        // Clearing the stored action after reading means this method returns each action once; an
        // empty string means none was pending.
        String a = accioPendent;
        accioPendent = null;
        call.resolve(new JSObject().put("accio", a == null ? "" : a));
    }

    /** Health Connect: desa la sortida com a dades de salut al mòbil. */
    @PluginMethod
    public void salutDesa(PluginCall call) {
        // Availability is checked before permissions, each with its own rejection code; the
        // callback resolves on success or rejects with the error, or "error" when none is given.
        if (!SalutConnect.disponible(getContext())) { call.reject("no-disponible"); return; }
        if (!SalutConnect.tePermisos(getContext())) { call.reject("sense-permis"); return; }
        SalutConnect.desa(getContext(), call.getObject("s", new JSObject()), (ok, err) -> {
            if (ok) call.resolve();
            else call.reject(err == null ? "error" : err);
        });
    }

    /** Obre els permisos de Health Connect. */
    @PluginMethod
    public void salutObre(PluginCall call) {
        try {
            // From API 34 the platform action is used with this package name, to open this app's
            // Health Connect permissions; older levels use the androidx settings action without
            // it.
            Intent i = new Intent(Build.VERSION.SDK_INT >= 34
                ? "android.health.connect.action.MANAGE_HEALTH_PERMISSIONS"
                : "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS");
            if (Build.VERSION.SDK_INT >= 34) {
                i.putExtra(Intent.EXTRA_PACKAGE_NAME, getContext().getPackageName());
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @Override protected void handleOnDestroy() {
        // Stops GPS and the scan. The sensor listener and jo are cleared only if jo still points
        // here, so a newer instance keeps its handle and its listener.
        aturaGpsIntern();
        aturaCercaIntern();
        if (jo == this) { Sensors.de(getContext()).oient = null; jo = null; }
        super.handleOnDestroy();
    }

    private static String json(JSONObject object) {
        return object.toString();
    }
}
