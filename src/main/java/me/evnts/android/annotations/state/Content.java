/*
 * Runtime-visible marker for fields, readable through reflection, carrying no values of its own.
 */
package me.evnts.android.annotations.state;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Content {}
