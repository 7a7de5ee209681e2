// Substitut del pont Android de Capacitor (no és Capacitor): fa només el que l'app en crida.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * L'activitat que porta el pont: crea els connectors registrats abans d'onCreate i
 * hi fa arribar les crides i els oients de la pàgina web.
 */
public class BridgeActivity extends Activity {
    static final int PERMISOS = 9001;
    private final List<Class<? extends Plugin>> registrats = new ArrayList<>();
    private final Map<String, Plugin> connectors = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> c) { registrats.add(c); }

    @Override
    protected void onCreate(Bundle estat) {
        super.onCreate(estat);
        for (Class<? extends Plugin> c : registrats) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.activitat = this;
                connectors.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("connector " + c.getName(), e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin p : connectors.values()) p.handleOnDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int codi, String[] permisos, int[] resultats) {
        super.onRequestPermissionsResult(codi, permisos, resultats);
        if (codi != PERMISOS) return;
        for (Plugin p : connectors.values()) {
            PluginCall call = p.cridaPermisos;
            if (call == null) continue;
            p.cridaPermisos = null;
            try {
                Method m = p.getClass().getDeclaredMethod(p.retornPermisos, PluginCall.class);
                if (!m.isAnnotationPresent(PermissionCallback.class)) throw new NoSuchMethodException(m.getName());
                m.setAccessible(true);
                m.invoke(p, call);
            } catch (InvocationTargetException e) {
                call.reject(e.getCause().getMessage());
            } catch (ReflectiveOperationException e) {
                call.reject(e.toString());
            }
        }
    }

    // --- la banda de la pàgina web ---

    /** El connector amb aquest nom de @CapacitorPlugin, o null. */
    public Plugin getPlugin(String nom) { return connectors.get(nom); }

    /** Crida el @PluginMethod metode del connector amb les dades; la resposta arriba a la PluginCall. */
    public PluginCall crida(String connector, String metode, JSObject dades) {
        PluginCall call = new PluginCall(dades);
        try {
            Method m = connectors.get(connector).getClass().getMethod(metode, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(metode);
            m.invoke(connectors.get(connector), call);
        } catch (InvocationTargetException e) {
            call.reject(e.getCause().getMessage());
        } catch (ReflectiveOperationException | NullPointerException e) {
            call.reject("no implementat: " + connector + "." + metode);
        }
        return call;
    }

    /** Afegeix un oient de la pàgina per a un esdeveniment del connector. */
    public void afegeixOient(String connector, String esdeveniment, Consumer<JSObject> oient) {
        connectors.get(connector).afegeixOient(esdeveniment, oient);
    }
}
