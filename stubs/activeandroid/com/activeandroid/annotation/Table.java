/*
 * Sustituto de ActiveAndroid (ningún registro lo sirve): réplica pequeña escrita a partir de lo que
 * llama la app. Nombra la tabla de un modelo.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();
}
