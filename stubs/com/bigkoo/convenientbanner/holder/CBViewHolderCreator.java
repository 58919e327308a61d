// Stand-in for com.bigkoo:convenientbanner 2.1.x (JCenter only): makes the holder of a banner page from
// the page layout.
package com.bigkoo.convenientbanner.holder;

import android.view.View;

public interface CBViewHolderCreator {

    Holder createHolder(View itemView);

    int getLayoutId();
}
