// Stand-in for ARouter (com.alibaba.android.arouter.facade.Postcard): a path to navigate to.
package com.alibaba.android.arouter.facade;

import com.alibaba.android.arouter.launcher.ARouter;

public final class Postcard {
    private final String path;

    public Postcard(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** Returns the provider routed at this path (created and init'ed once), or null if none. */
    public Object navigation() {
        return ARouter.getInstance().navigation(this);
    }
}
