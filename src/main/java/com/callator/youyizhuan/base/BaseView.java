package com.callator.youyizhuan.base;

import android.os.Bundle;

/**
 * app内的所有 Activity 都实现的标准；
 */
public interface BaseView {

    /**
     * 是否有布局
     */
    boolean hasLayout();

    /**
     * 初始化数据
     *
     * @param savedInstanceState Bundle
     */
    void initData(Bundle savedInstanceState);

    /**
     * 初始化 View
     */
    void initView();

    /**
     * 关闭页面
     */
    void exit();
}
