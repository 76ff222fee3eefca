// Stand-in for the FBReader engine's ZLKeyBindings: the stand-in reader handles no keys, so bindings are not kept.
package org.geometerplus.zlibrary.core.application;

public class ZLKeyBindings {

    public void bindKey(int keyCode, boolean longPress, String actionId) {
    }
}
