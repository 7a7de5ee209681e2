// Substitut del pont Android de Capacitor (no és Capacitor): fa només el que l'app en crida.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Un connector: el crea BridgeActivity, que li dona l'activitat. */
public class Plugin {
    Activity activitat;
    private final Map<String, List<Consumer<JSObject>>> oients = new ConcurrentHashMap<>();
    /** Crida que espera la resposta de permisos, amb el nom del mètode que l'ha de rebre. */
    PluginCall cridaPermisos;
    String retornPermisos;

    public void load() {}

    public Context getContext() { return activitat; }

    public Activity getActivity() { return activitat; }

    /** Passa les dades a cada oient que la pàgina ha afegit per a aquest esdeveniment. */
    protected void notifyListeners(String esdeveniment, JSObject dades) {
        List<Consumer<JSObject>> l = oients.get(esdeveniment);
        if (l != null) for (Consumer<JSObject> o : l) o.accept(dades);
    }

    /** Demana a l'activitat els permisos dels àlies; la resposta va al mètode retorn. */
    protected void requestPermissionForAliases(String[] alies, PluginCall call, String retorn) {
        List<String> permisos = new ArrayList<>();
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            for (String a : alies) if (a.equals(p.alias())) permisos.addAll(List.of(p.strings()));
        }
        cridaPermisos = call;
        retornPermisos = retorn;
        activitat.requestPermissions(permisos.toArray(new String[0]), BridgeActivity.PERMISOS);
    }

    protected void handleOnDestroy() {}

    void afegeixOient(String esdeveniment, Consumer<JSObject> o) {
        oients.computeIfAbsent(esdeveniment, k -> new CopyOnWriteArrayList<>()).add(o);
    }
}
