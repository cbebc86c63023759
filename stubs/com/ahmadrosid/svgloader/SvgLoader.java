/*
 * State is shared through the builder calls: with must run before load, because the worker thread
 * posts its result through that activity. Any failure, including a null response body, ends in the
 * error resource.
 */
package com.ahmadrosid.svgloader;

import android.app.Activity;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;

import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the svgloader library, which no registry serves: shows the placeholder, fetches
 * the SVG off the main thread, renders it with androidsvg, or shows the error placeholder.
 */
public class SvgLoader {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private Activity activity;
    private int placeHolder;
    private int errorHolder;

    public static SvgLoader pluck() {
        return new SvgLoader();
    }

    public SvgLoader with(Activity activity) {
        this.activity = activity;
        return this;
    }

    public SvgLoader setPlaceHolder(int placeHolder, int errorHolder) {
        this.placeHolder = placeHolder;
        this.errorHolder = errorHolder;
        return this;
    }

    public void load(String url, ImageView imageView) {
        imageView.setImageResource(placeHolder);
        new Thread(() -> {
            Picture picture = null;
            try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute();
                 InputStream body = response.body().byteStream()) {
                picture = SVG.getFromInputStream(body).renderToPicture();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Picture result = picture;
            activity.runOnUiThread(() -> {
                if (result == null) {
                    imageView.setImageResource(errorHolder);
                } else {
                    imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    imageView.setImageDrawable(new PictureDrawable(result));
                }
            });
        }).start();
    }
}
