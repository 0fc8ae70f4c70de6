/*
 * Stores ad byte payloads as files under the app cache directory, in a fixed root folder with one
 * subfolder per CacheGroup. save trims the group folder and then writes through cacheDirectoryFor,
 * which recreates any folder the trim removed. loadBitmap and loadDrawable read the same paths
 * back and return null when the file is absent or cannot be decoded.
 */
package com.ixtavia.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class AdCache {
    
    private AdCache() { }

    /**
     * Builds <cacheDir>/<root group dir>/<group dir>, or only the root when group is null,
     * creating missing folders. The mkdirs result is not checked, so a failed create shows up
     * later as a missing file.
     */
    private static File cacheDirectoryFor(Context context, CacheGroup group) {
        File directory; 
        String rootPath = context.getCacheDir() 
        + File.separator 
        + CacheGroup.Tinmoo.getDirectoryName();
        
        if (group != null) {
            directory = new File(rootPath, group.getDirectoryName());
            if (!directory.exists()) {
                directory.mkdirs();
            }
        } else {
            directory = new File(rootPath);
            if (!directory.exists()) {
                directory.mkdirs();
            }
        }
        
        return directory;
    }

    // 缓存目录超过上限时清空
    private static void trimCache(Context context, CacheGroup group) {
        String localSdkDir = context.getCacheDir()
                + File.separator + CacheGroup.Tinmoo.getDirectoryName()
                + File.separator + group.getDirectoryName();

        File file = new File(localSdkDir);
        File[] files = file.listFiles();
        if (files == null)
            return;

        int totalSize = 0;

        for (File localSdkFile : files) {
            totalSize += localSdkFile.length();
        }

        // The limit is 512000 bytes summed over direct children: three files of 200000 bytes total
        // 600000, so all three and the folder itself are removed, and the next save recreates the
        // folder.
        if (totalSize >= 512000) {
            for (File localSdkFile : files)
                localSdkFile.delete();
            file.delete();
        }
    }

    protected static void save(Context context, String filename, CacheGroup group, byte[] bytes) {
        if (bytes == null) {
            return;
        }

        // The trim runs before the write, so the file written here is not counted until the
        // following save.
        trimCache(context, group);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(new File(
                    cacheDirectoryFor(context, group), filename));

            fileOutputStream.write(bytes);
            fileOutputStream.flush();
        } catch (Exception e) {
        } finally {
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e) {
            }
        }
    }

    protected static Bitmap loadBitmap(Context context, String filename, CacheGroup group) {
        File file = new File(cacheDirectoryFor(context, group), filename);
        Bitmap bitmap = null;

        if (file.exists())
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        return bitmap;
    }

    protected static Drawable loadDrawable(Context context, String filename, CacheGroup group) {
        File file = new File(cacheDirectoryFor(context, group), filename);
        Drawable drawable = null;

        if (file.exists())
            drawable = Drawable.createFromPath(file.getAbsolutePath());

        return drawable;
    }
}
