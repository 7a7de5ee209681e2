// Substitut del pont Android de Capacitor (no és Capacitor): fa només el que l'app en crida.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Un JSONArray que es pot llegir com a llista. */
public class JSArray extends JSONArray {
    public List<Object> toList() {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < length(); i++) l.add(opt(i));
        return l;
    }
}
