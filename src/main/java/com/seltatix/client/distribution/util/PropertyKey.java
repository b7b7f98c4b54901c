/*
 * Names the configuration property keys used by the program. Each key is PREFIX followed by a
 * dotted suffix; for example, VERSION is PREFIX plus "version".
 */
package com.seltatix.client.distribution.util;

public final class PropertyKey {
    private static final String PREFIX = "com.seltatix.appstart.";

    public static final String VERSION = PREFIX + "version";
    public static final String SETUP_VERSION = PREFIX + "setup.version";
    public static final String ROOT = PREFIX + "root";

    public static final String JAVA_DIR = PREFIX + "java.dir";
    public static final String JAVA_VERSION = PREFIX + "java.version";
    public static final String JAVA_LATEST = PREFIX + "java.latest";
    public static final String JAVA_DELETE_UNUSED = PREFIX + "java.delete.unused";
    public static final String JAVA_VM_ID = PREFIX + "java.vm.id";

    public static final String PROXY_TYPE = PREFIX + "proxy.type";
    public static final String APP_ID = PREFIX + "app.id";
    public static final String UPDATE_SITE = PREFIX + "update.site";

    private PropertyKey() {

    }
}
