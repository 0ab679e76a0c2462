// Stand-in for the host's business proxy: the host routes these calls to the plug-in's binder,
// which it loads by class name.
package com.torbedor.iReader.module.proxy;

import com.torbedor.iReader.module.idriver.business.IBusinessBinder;

public class BusinessProxy {
    static final String BINDER_CLASS = "com.torbedor.iReader.module.driver.business.BusinessBinder";

    private IBusinessBinder binder() {
        try {
            return (IBusinessBinder) Class.forName(BINDER_CLASS).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("plug-in binder not loaded", e);
        }
    }

    public void onExpose(String url) {
        binder().onExpose(url);
    }

    public void onClick(String url) {
        binder().onClick(url);
    }
}
