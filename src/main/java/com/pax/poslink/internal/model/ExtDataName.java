/*
 * Field annotation, retained at runtime so that FieldEncoder can read it by reflection, naming the
 * key a field is sent under.
 */
package com.pax.poslink.internal.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The key under which a field travels in the extended data (KEY=value) of a message.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExtDataName {
    String value();
}
