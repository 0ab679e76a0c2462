// Stand-in for the host's reading-widget interface: the calls the host makes on the reading page.
package com.torbedor.iReader.module.idriver.business;

import android.content.res.Configuration;

public interface IReadWidget {
    void initDataManager(String bookId, int pageIndex);

    void refresh(int pageIndex);

    boolean isHaveReadingPendant();

    void showReadingPendantView();

    void hideReadingPendantView();

    void closeMenu();

    void setBookName(String bookName);

    void setFileName(String fileName);

    void onConfigurationChanged(Configuration newConfig);

    void onCustomMultiWindowChanged(boolean isMulti);

    void onPaging();

    void finish();

    void dismissGiftDialog();
}
