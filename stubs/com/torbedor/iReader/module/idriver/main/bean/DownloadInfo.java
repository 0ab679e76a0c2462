// Stand-in for the host's download record: 0 none, 1 downloading, 2 paused, 4 downloaded.
package com.torbedor.iReader.module.idriver.main.bean;

public class DownloadInfo {
    public int mStatus;
}
