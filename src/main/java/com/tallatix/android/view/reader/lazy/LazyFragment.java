/*
 * Delays a subclass's loadData until the fragment is both prepared and visible, and runs it only
 * once unless forced. Subclasses set prepared once their views exist and set loaded after a
 * successful load. Visibility changes arrive through setUserVisibleHint.
 */
package com.tallatix.android.view.reader.lazy;

import android.support.v4.app.Fragment;

import com.tallatix.android.view.customControls.ScrollableHelper;

public abstract class LazyFragment extends Fragment implements ScrollableHelper.ScrollableContainer {
    /**
     * While true, non-forced lazyLoad calls do nothing; subclasses set it.
     */
    public boolean loaded;
    private boolean visible;
    /**
     * Set by the subclass once its views are ready. Until then, even a forced lazyLoad does
     * nothing.
     */
    public boolean prepared;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reads the hint back after super has stored it, so visible always matches the fragment's
        // own hint.
        if (getUserVisibleHint()) {
            visible = true;
            onVisible();
        } else {
            visible = false;
            onInvisible();
        }
    }

    private void onVisible() {
        lazyLoad(false);
    }

    // When forced, only the prepared check applies; otherwise the page must also be visible and not loaded yet.
    public void lazyLoad(boolean force) {
        if (force) {
            if (!prepared) {
                return;
            }
            loadData();
            return;
        } else if (!prepared || !visible || loaded) {
            return;
        }

        loadData();
    }

    public abstract void loadData();

    private void onInvisible() {

    }
}
