package com.lorsato.events.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Image cache for Volley kept as PNG files in the app's cache directory. When the files pass
 * MAX_BYTES, the least recently used ones are deleted.
 */
public class DiskBitmapLruCache implements ImageLoader.ImageCache {
    private static final String TAG = DiskBitmapLruCache.class.getSimpleName();
    private static final long MAX_BYTES = 10 * 1024 * 1024;

    private final File dir;

    public DiskBitmapLruCache(Context context) {
        dir = new File(context.getCacheDir(), "bitmaps");
        dir.mkdirs();
    }

    @Override
    public synchronized Bitmap getBitmap(String url) {
        File file = fileFor(url);
        if (!file.exists()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getPath());
    }

    @Override
    public synchronized void putBitmap(String url, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileFor(url));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Could not write the cached image", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Could not close the cached image", e);
                }
            }
        }
        trim();
    }

    private File fileFor(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
            return new File(dir, new BigInteger(1, digest).toString(16));
        } catch (NoSuchAlgorithmException e) {
            return new File(dir, Integer.toHexString(url.hashCode()));
        }
    }

    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        while (total > MAX_BYTES) {
            File oldest = null;
            for (File f : files) {
                if (f.exists() && (oldest == null || f.lastModified() < oldest.lastModified())) {
                    oldest = f;
                }
            }
            if (oldest == null) {
                break;
            }
            total -= oldest.length();
            oldest.delete();
        }
    }
}
