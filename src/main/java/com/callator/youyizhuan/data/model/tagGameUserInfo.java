/*
 * Plain data model for a game task's float-window details: account key-value rows, the task list,
 * reward records and two display strings.
 */
package com.callator.youyizhuan.data.model;

import java.util.List;

/**
 * 游戏任务详情（悬浮窗）
 */
public class tagGameUserInfo {
    public List<AccountInfoItem> AccountInfo;//账号信息
    public List<tagGameTaskItem> TaskData;//任务列表
    public List<RewardItem> RewardData;//奖励记录
    public String TodayAmount;//今日获得奖励
    public String NoAccountTip;//无账号提示

    public static class AccountInfoItem {
        public String Key;
        public String Val;
    }

    public static class RewardItem {
        public String Desc;
        public String Amount;
    }
}
