package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

public class AlbumArtCache {

  private static final AlbumArtCache mInstance = new AlbumArtCache();

  /**
   * The size counts entries, since sizeOf is not overridden: at most 20 bitmaps, whatever their
   * bytes.
   */
  private final LruCache<String, Bitmap> mBigImages = new LruCache<>(20);

  public static AlbumArtCache getInstance() {
    return mInstance;
  }

  // Returns the decoded thumbnail file at the path, or null while no such file is there.
  public Bitmap getBigImage(String path) {
    Bitmap image = mBigImages.get(path);
    if (image == null) {
      image = BitmapFactory.decodeFile(path);
      // Failed decodes are not cached, so a file that appears later is picked up.
      if (image != null)
        mBigImages.put(path, image);
    }
    return image;
  }
}
