/*
 * Downloads a file over HTTP to a fixed path on external storage and updates a ProgressDialog in
 * whole megabytes as bytes arrive. Returns the file on success and null when external storage is
 * not mounted; I/O errors propagate to the caller.
 */
package com.ellano.wecharge.utils;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloader {

	/**
	 * Every download overwrites this same file.
	 */
	private static File apkFile = new File(Environment.getExternalStorageDirectory(), "appUpdate.apk");

	public static File downloadApk(String urlPath, final ProgressDialog pd) throws IOException {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			URL url = new URL(urlPath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			//获取进度条的最大值(MB)
			pd.setMax(conn.getContentLength()/1024 / 1024);

			InputStream is = conn.getInputStream();


			LogUtils.info("wx", ">>文件路径>>" + Environment.getExternalStorageDirectory());

			FileOutputStream fos = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				fos = new FileOutputStream(apkFile);
			} else {
				fos = new FileOutputStream(apkFile);
			}
			BufferedInputStream bis = new BufferedInputStream(is);
			try {
				byte[] buffer = new byte[1024];
				int len;
				int total=0;
				while((len =bis.read(buffer))!=-1){
					fos.write(buffer, 0, len);
					total+=len;

					// Uses the same truncated megabyte units as the maximum: a 5,000,000-byte body
					// gives a maximum of 4, and after 3,200,000 bytes the progress is 3.
					pd.setProgress(total/1024 / 1024);
				}
				return apkFile;
			} finally {
				// Runs whether the copy finishes or throws; the connection is released last.
				fos.close();
				bis.close();
				is.close();
				conn.disconnect();
			}
		} else {
			// null means storage was not mounted; no network request is made in this case.
			return null;
		}
	}

}
