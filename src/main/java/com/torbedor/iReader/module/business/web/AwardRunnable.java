/*
 * Run on the main thread after an award: marks the bar info drawn, requests a refresh on finish
 * and reapplies the drawn view state.
 */
package com.torbedor.iReader.module.business.web;

class AwardRunnable implements Runnable {
    final VoucherPostCallback owner;

    AwardRunnable(VoucherPostCallback voucherPostCallback) {
        this.owner = voucherPostCallback;
    }

    @Override
    public void run() {
        owner.owner.barInfo.draw = 1;
        owner.owner.refreshOnFinish = true;
        owner.owner.applyDrawnState(true);
    }
}
