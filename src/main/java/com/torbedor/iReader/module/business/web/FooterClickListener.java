/*
 * Listens to the footer of the confirmation dialog that AppDownloadHelper.download shows. On event
 * 11 it starts the pending download and sets the shared wifiConfirmed flag.
 */
package com.torbedor.iReader.module.business.web;

import com.torbedor.iReader.module.business.web.bean.WebBarInfo;
import com.torbedor.iReader.plugin.PluginRely;

class FooterClickListener implements PluginRely.IPluginDefaultFooterListener {
    final String pluginName;
    final WebBarInfo barInfo;
    final AppDownloadHelper owner;
    FooterClickListener(AppDownloadHelper appDownloadHelper, String name, WebBarInfo info) {
        this.owner = appDownloadHelper;
        this.pluginName = name;
        this.barInfo = info;
    }

    @Override
    public void onEvent(int eventId, Object object) {
        // Other event ids do nothing, so the dialog appears again on the next download.
        if (eventId == 11) {
            owner.requestAppDownload(pluginName, barInfo.pkgName, barInfo.downloadUrl, barInfo.getId(), barInfo.name, false);
            AppDownloadHelper.wifiConfirmed = true;
        }
    }
}
