// Substitut del pont Android de Capacitor (no és Capacitor): fa només el que l'app en crida.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** Un JSONObject que es pot encadenar: put torna el mateix objecte i no llança. */
public class JSObject extends JSONObject {
    public JSObject() {}
    public JSObject(String json) throws JSONException { super(json); }

    @Override public JSObject put(String k, boolean v) { return posa(k, v); }
    @Override public JSObject put(String k, int v) { return posa(k, v); }
    @Override public JSObject put(String k, long v) { return posa(k, v); }
    @Override public JSObject put(String k, double v) { return posa(k, v); }
    @Override public JSObject put(String k, Object v) { return posa(k, v); }

    private JSObject posa(String k, Object v) {
        try { super.put(k, v); } catch (JSONException e) { /* NaN o clau nul·la: es descarta */ }
        return this;
    }
}
