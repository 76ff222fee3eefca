// Stand-in for the ad SDK samples' AQuery2: android-query's AQuery (served) under the name the ad views use.
package com.androidquery.callback;

import android.view.View;

import com.androidquery.AQuery;

public class AQuery2 extends AQuery {

    public AQuery2(View root) {
        super(root);
    }
}
