// Substitut del pont Android de Capacitor (no és Capacitor): fa només el que l'app en crida.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Nom del connector per a la pàgina i els seus àlies de permisos. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();
    Permission[] permissions() default {};
}
