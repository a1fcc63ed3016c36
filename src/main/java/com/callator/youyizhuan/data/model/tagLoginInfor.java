package com.callator.youyizhuan.data.model;

import java.util.List;

/**
 * 登录返回信息
 */

public class tagLoginInfor {
    public String IDUser;//用户id
    public String LoginToken;//用户令牌
    public String EmulatorId;
    public String Url; 	//该用户对应服务分组
    public List<String> CheatAppList;
    public int SignStatus;//0:本日未签到;1:本日已签到
    public List<WelcomeConfig> WelcomePicConfig;//启动页配置

    public static class WelcomeConfig {
        public int Id;
        public String PicUrl;//图片
        public String PicMD5;//图片MD5
        public WelcomeJump Jump;//图片跳转配置
        public int stay;//停留时间
        /**
         * BeginTime and EndTime are in seconds, so compare them with
         * System.currentTimeMillis()/1000, not with the raw millisecond value.
         */
        public long BeginTime;//开始展示时间时间戳，秒
        public long EndTime;//结束展示时间时间戳，秒
    }

    public static class WelcomeJump {
        public int JumpType;//跳转类型
        public String JumpId;//app id
        public String JumpUrl;//中间页url
    }
}
