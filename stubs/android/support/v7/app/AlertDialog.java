// Stand-in for the Android support library's AlertDialog (not served by Maven Central): hands on to
// android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.view.View;

/**
 * Extends the framework dialog here; the support library's AlertDialog extends AppCompatDialog
 * instead.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final Context mContext;
        private final int mThemeResId;
        private View mView;

        public Builder(Context context, int themeResId) {
            mContext = context;
            mThemeResId = themeResId;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext, mThemeResId);
            dialog.setView(mView);
            return dialog;
        }
    }
}
