// Stand-in for the Android support library's AppCompatImageView (not served by Maven Central):
// hands on to android.widget.ImageView.
package android.support.v7.widget;

import android.content.Context;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {

    /**
     * Unlike the support class, no AttributeSet constructor.
     */
    public AppCompatImageView(Context context) {
        super(context);
    }
}
