package com.torbedor.iReader.module.business.web;

class AwardRunnable implements Runnable {
    final AwardHttpListener owner;

    AwardRunnable(AwardHttpListener awardHttpListener) {
        this.owner = awardHttpListener;
    }

    @Override
    public void run() {
        owner.owner.barInfo.draw = 1;
        owner.owner.finishRequested = true;
        owner.owner.setDrawnState(true);
    }
}
