package com.tallatix.android.view;

import android.support.v4.app.Fragment;

/**
 * Base of the app's plain pages shown inside a BaseActivity (rank lists, directory, bookmarks).
 * Subclasses use the support Fragment lifecycle as it is.
 */
public class BaseFragment extends Fragment {
}
