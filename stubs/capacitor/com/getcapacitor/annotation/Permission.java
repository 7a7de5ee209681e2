// Substitut del pont Android de Capacitor (no és Capacitor): fa només el que l'app en crida.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Un àlies i els permisos d'Android que hi corresponen. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();
    String[] strings();
}
