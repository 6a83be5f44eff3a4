package com.calvabex.imagepager;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads the images of an adapter's items into image views.
 */
public class PhotosWorker {

    /**
     * The images a worker loads: their count and each one's URL.
     */
    public abstract static class ImageWorkerAdapter {
        public abstract Object getItem(int position);

        public abstract int getSize();
    }

    private final Context context;
    private ImageWorkerAdapter adapter;

    public PhotosWorker(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setAdapter(ImageWorkerAdapter adapter) {
        this.adapter = adapter;
    }

    public ImageWorkerAdapter getAdapter() {
        return adapter;
    }

    public void loadImage(int position, ImageView imageView) {
        Glide.with(context).load(adapter.getItem(position)).into(imageView);
    }

    public void cancelWork(ImageView imageView) {
        Glide.with(context).clear(imageView);
    }
}
