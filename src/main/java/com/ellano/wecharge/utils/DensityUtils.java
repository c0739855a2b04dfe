/*
 * Converts dp values to pixels using the display density of the application's resources or of a
 * given Context, and reads the screen width in pixels.
 */
package com.ellano.wecharge.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.ellano.wecharge.app.MyApplication;

public class DensityUtils {
  final static String TAG = DensityUtils.class.getSimpleName();

  /**
   * 根据手机的分辨率从 dp 的单位 转成为 px(实际的像素)，结果直接取整
   *
   * @param dipValue
   *            dp的值
   * @return
   */
  public static int dpToPx(float dipValue) {
    float scale = MyApplication.getInstance().getResources().getDisplayMetrics().density;
    // Truncates toward zero: 1 dp at density 1.5 is 1.5 px and returns 1.
    return (int) (dipValue * scale);
  }

  public static float dpToPxFloat(float dipValue) {
    float scale = MyApplication.getInstance().getResources().getDisplayMetrics().density;
    return dipValue * scale;
  }


  /**
   * 根据手机的分辨率从dp(预览的像素) 的单位 转成为 px(实际的像素)
   **/
  public static int dpToPxWithContext(Context context, float dpValue) {
    final float scale = context.getResources().getDisplayMetrics().density;
    // Adding 0.5 before the cast rounds positive values to the nearest pixel: 1 dp at density 1.5
    // gives 2.0 and returns 2, where dpToPx returns 1.
    return (int) (dpValue * scale + 0.5f);
  }

  //屏幕的宽度
  public static int getScreenWidth() {
    DisplayMetrics dm = MyApplication.getInstance().getResources().getDisplayMetrics();
    // Width comes from the current display metrics, so it follows the current orientation.
    return dm.widthPixels;
  }
}
