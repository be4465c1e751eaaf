/*
 * Stand-in for the JDK 8 internal annotation com.sun.istack.internal.NotNull, which Java 17 no longer
 * has: a plain marker annotation.
 */
package com.sun.istack.internal;

public @interface NotNull {
}
