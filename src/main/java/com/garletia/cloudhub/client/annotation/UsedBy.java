package com.garletia.cloudhub.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
An annotation which indicates the component that uses the annotated component.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface UsedBy {
    // Required, with no default; runtime retention lets reflection read the listed components.
    Component[] value();
}
