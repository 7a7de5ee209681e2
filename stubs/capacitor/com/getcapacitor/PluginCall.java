// Substitut del pont Android de Capacitor (no és Capacitor): fa només el que l'app en crida.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Una crida de la pàgina: les dades que envia i el que el connector hi respon. */
public class PluginCall {
    private final JSObject dades;
    private final CountDownLatch fet = new CountDownLatch(1);
    private volatile JSObject resultat;
    private volatile String error;

    public PluginCall(JSObject dades) { this.dades = dades == null ? new JSObject() : dades; }

    public String getString(String k) { return getString(k, null); }
    public String getString(String k, String def) {
        Object v = dades.opt(k);
        return v instanceof String ? (String) v : def;
    }
    public Integer getInt(String k, Integer def) {
        Object v = dades.opt(k);
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : def;
    }
    public Double getDouble(String k, Double def) {
        Object v = dades.opt(k);
        return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : def;
    }
    public Boolean getBoolean(String k, Boolean def) {
        Object v = dades.opt(k);
        return v instanceof Boolean ? (Boolean) v : def;
    }
    public JSArray getArray(String k) {
        JSONArray a = dades.optJSONArray(k);
        if (a == null) return null;
        JSArray r = new JSArray();
        for (int i = 0; i < a.length(); i++) r.put(a.opt(i));
        return r;
    }
    public JSObject getObject(String k, JSObject def) {
        JSONObject o = dades.optJSONObject(k);
        try { return o == null ? def : new JSObject(o.toString()); } catch (Exception e) { return def; }
    }

    public void resolve() { resolve(new JSObject()); }
    public void resolve(JSObject r) { resultat = r == null ? new JSObject() : r; fet.countDown(); }
    public void reject(String missatge) { error = missatge; fet.countDown(); }

    // --- la banda de la pàgina ---
    /** Espera la resposta fins a ms mil·lisegons; cert si ha arribat. */
    public boolean espera(long ms) throws InterruptedException { return fet.await(ms, TimeUnit.MILLISECONDS); }
    public boolean acabada() { return fet.getCount() == 0; }
    /** El que ha resolt el connector, o null si no ha resolt. */
    public JSObject resultat() { return resultat; }
    /** El missatge amb què ha refusat, o null. */
    public String error() { return error; }
}
