/*
 * Wraps the saved list of welcome configs in a single object.
 */
package com.callator.youyizhuan.data.model;

import java.util.List;

/**
 * 启动页配置（WelcomeUtil 保存的登录返回的 WelcomePicConfig）
 */

public class tagWelcomeData {
    public List<tagLoginInfor.WelcomeConfig> welcomeCfgList;
}
