package com.norvabex.sspsdk.component.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import unnamed.LogUtils;
import unnamed.TaskExecutor;

/**
 * An ImageView that loads its image from a URL.
 */
public class QYNiceImageView extends ImageView {
    public QYNiceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the image over HTTP in the background and shows it on the main thread.
     */
    public void setImageUrl(String url) {
        TaskExecutor.getInstance().execute(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                new Handler(Looper.getMainLooper()).post(() -> setImageBitmap(bitmap));
            } catch (IOException e) {
                LogUtils.error("ssp_image", "load image failed: " + url, e);
            }
        });
    }
}
