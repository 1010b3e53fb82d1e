/*
 * Holds the app's own permission name for receiving push messages.
 */
package com.torvavio.wuliu;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.torvavio.wuliu.permission.JPUSH_MESSAGE";
    }
}
