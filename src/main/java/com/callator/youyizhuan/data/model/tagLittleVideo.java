/*
 * Data model of the little-video reward state: watch seconds needed and done, pending coins,
 * reward kind, tips, icons and server time.
 */
package com.callator.youyizhuan.data.model;

/**
 * 小视频福利信息
 */
public class tagLittleVideo {
    public int needWatchTimes;//需观看秒数
    public int hasWatchTimes;//已观看秒数
    public int getIngot;//待领取金币
    public int rewardStatus;//1:红包 2:倒计时
    public String getIngotTip;
    public String getHongBaoTip;
    public String ingotIcon;
    public String hongBaoIcon;
    public long serverTime;//服务器时间，秒
}
