/*
 * A Runnable that hands its stored URL to the binder's onExpose when run; any delay lies with
 * whatever posts it.
 */
package com.torbedor.iReader.module.driver.business;

/**
 * 视图曝光3秒后再上报一次
 */
class ExposeReportTask implements Runnable {
    private final BusinessBinder mBinder;
    private final String mUrl;

    ExposeReportTask(BusinessBinder binder, String url) {
        mBinder = binder;
        mUrl = url;
    }

    @Override
    public void run() {
        mBinder.onExpose(mUrl);
    }
}
