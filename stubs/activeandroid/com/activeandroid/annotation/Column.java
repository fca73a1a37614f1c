/*
 * Sustituto de ActiveAndroid (ningún registro lo sirve): réplica pequeña escrita a partir de lo que
 * llama la app. Marca un campo público como columna, con el nombre del campo.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
}
