/*
 * Sets an image view's background to a drawable resource resolved through the measurement view's
 * resources and the given theme; the measurement view supplies only its resources.
 */
package ai.dordevik.anurasdk.output.view;

import ai.dordevik.anuracream.ui.views.MeasurementView;

import android.content.res.Resources;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

public abstract class ViewBackgrounds {
    public static void setDrawableBackground(@NonNull MeasurementView view, @DrawableRes int drawableRes, Resources.Theme theme, @NonNull ImageView imageView) {
        imageView.setBackground(ResourcesCompat.getDrawable(view.getResources(), drawableRes, theme));
    }
}
