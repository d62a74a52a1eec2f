/*
 * Runtime-visible, inherited class annotation whose optional string defaults to empty, so it can
 * stand alone as a marker.
 */
package me.evnts.android.annotations.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Https {
    
    public String value() default "";
    
}
