/*
 * Writes images and raw bytes to external storage and turns a Uri into a filesystem path.
 * saveImage and saveImageWithName JPEG-compress a Bitmap and hand the bytes to saveBytes.
 * saveBytes picks a dated default folder when no directory is given, creates missing folders and
 * returns the written path, or an empty string on failure. getPathFromUri handles file Uris, Uris
 * without a scheme and content Uris.
 */
package com.ellano.wecharge.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件工具类
 */
public class FileUtils {

  /**
   * Both paths are computed once, when the class loads, from the external storage root at that
   * time.
   */
  public static String imageDir = Environment.getExternalStorageDirectory() + "/Android/data/com.ellano.wecharge/files/";
  public static String rootDir = Environment.getExternalStorageDirectory() + "/";

  /**
   * 保存图片
   * @param mFileName
   * @param mBitmap
   * @return
   */
  public static String saveImage(Context context, String mFileName, Bitmap mBitmap) {
    // An empty directory makes saveBytes choose its dated default folder.
    return saveImageWithName(context, "", mFileName, mBitmap);
  }

  /**
   * 保存图片
   * @param mDirPath
   * @param mFileName
   * @param mBitmap
   * @return
   */
  public static String saveImageWithName(Context context, String mDirPath, String
      mFileName, Bitmap mBitmap) {
    return saveBytes(context, mDirPath, mFileName, bitmapToBytes(mBitmap));
  }

  /**
   * Bitmap 转 byte[]
   * @param bitmap
   * @return
   */
  public static byte[] bitmapToBytes(Bitmap bitmap) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Quality 100 asks for the least lossy JPEG; JPEG keeps no transparency from the bitmap.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    return baos.toByteArray();
  }

  /**
   * 保存文件，失败时返回空字符串
   * @param mDirPath
   * @param mFileName
   * @param bytes
   * @return
   */
  public static String saveBytes(Context context, String mDirPath, String mFileName, byte[] bytes) {
    FileOutputStream fos = null;
    String fullPath = "";
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    Date date = new Date();
    // An eight-digit year-month-day stamp that names the default subfolder.
    String curTime = sdf.format(date);

    try {
      // A null, empty or whitespace-only directory falls back to today's stamp folder under ShiJi
      // on external storage.
      if (mDirPath == null || mDirPath.trim().length() == 0) {
        //保存在公共目录下
        mDirPath = Environment.getExternalStorageDirectory() + "/ShiJi/" + curTime + "/";
      }
      File dir = new File(mDirPath);
      if (!dir.exists()) {
        // The result of mkdirs is not checked; if the folder cannot be made, opening the stream
        // fails and the catch returns an empty path.
        dir.mkdirs();
      }

      File f = new File(mDirPath, "" + mFileName);
      // fullPath is set before the write, so each failure path below resets it to empty.
      fullPath = f.getPath();
      fos = new FileOutputStream(new File(mDirPath, "" + mFileName));
      fos.write(bytes);
    } catch (Exception e) {
      fullPath = "";
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ignored) {
          // A failed close also counts as failure, since the bytes may not all have reached the
          // file.
          fullPath = "";
        }
      }
    }
    return fullPath;
  }


  /**
   * 获取本地文件路径
   * @param context
   * @param uri
   * @return
   */
  public static String getPathFromUri(Context context, Uri uri) {
    // A null Uri gives null; an unknown scheme or an empty query result also leaves path null.
    if(uri == null) return null;
    String path = null;
    String scheme = uri.getScheme();
    if(scheme == null) {
      path = uri.getPath();
    } else if(ContentResolver.SCHEME_FILE.equals(scheme)) {
      path = uri.getPath();
    } else if(ContentResolver.SCHEME_CONTENT.equals(scheme)) {
      // Content Uris are queried for the media DATA column; only the first row is read, and a
      // missing column (index -1) leaves path null.
      Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
      if(cursor != null) {
        if(cursor.moveToFirst()) {
          int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
          if(index > -1) {
            path = cursor.getString(index);
          }
        }
        cursor.close();
      }
    }
    return path;
  }

}
