/*
 * Binds a value into a view by its type, as text for any TextView subclass and as an image URL
 * through Universal Image Loader for an ImageView, and casts findViewById results to the caller's
 * view type.
 */
package net.duohuo.dhroid.util;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ViewUtils {

    /**
     * ValueFix/ValueMap 已经自己处理了 view 时返回的标记
     */
    private static final String DEALED = "**AlreadDealTheValue**";

    /**
     * TextView 显示值的文字(null 显示为空), ImageView 按地址加载图片
     */
    public static void bindView(View v, Object value) {
        // A missing view or the DEALED marker leaves the view untouched; view types other than
        // TextView and ImageView are ignored as well.
        if (v == null || DEALED.equals(value)) {
            return;
        }
        if (v instanceof TextView) {
            ((TextView) v).setText(value == null ? "" : String.valueOf(value));
        } else if (v instanceof ImageView && value != null) {
            // Only reached for a non-null value, so a null leaves the ImageView's current image in
            // place.
            ImageLoader.getInstance().displayImage(String.valueOf(value), (ImageView) v);
        }
    }

    public static void bindView(Activity activity, int resId, Object value) {
        bindView(activity.findViewById(resId), value);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findById(Activity activity, int id) {
        // The cast is unchecked; a wrong type fails with ClassCastException where the caller
        // assigns the result.
        return (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findById(View parent, int id) {
        return (T) parent.findViewById(id);
    }
}
