// Stand-in for the FBReader engine's ZLApplication: the running reader application, reachable through Instance() once one is made.
package org.geometerplus.zlibrary.core.application;

public abstract class ZLApplication {
    private static volatile ZLApplication instance;

    protected ZLApplication() {
        instance = this;
    }

    /**
     * The last application made, or null before any.
     */
    public static ZLApplication Instance() {
        return instance;
    }

    /**
     * Drops the open model when it belongs to the book at path.
     */
    public abstract void resetModel(String path);
}
