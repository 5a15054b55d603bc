package com.zaltavan.flock.internal.rtmp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Marks a method as a remote procedure called over the network connection.
 * The annotation is kept in source only.</p>
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD})
public @interface RemoteProcedure {}
