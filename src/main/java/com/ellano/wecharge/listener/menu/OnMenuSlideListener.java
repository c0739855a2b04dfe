/*
 * A single-method callback that receives the side menu's slide offset as a float.
 */
package com.ellano.wecharge.listener.menu;

/**
 * 侧滑菜单滑动监听，offset 0 为关闭，1 为完全打开
 */
public interface OnMenuSlideListener {
    void onMenuSlide(float offset);
}
