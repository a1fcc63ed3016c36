/*
 * Holds the fields of one game trial task as plain data; addFlag starts true for each new item.
 */
package com.callator.youyizhuan.data.model;

/**
 * 游戏试玩任务
 */
public class tagGameTaskItem {
    public String Amount;//额定金额
    public String Scope;//收益范围
    public int SupportCard;
    public String Id;
    public int IsWechatCash;//是否支持微信
    public String CardDesc;
    public String Desc;

    public boolean addFlag = true;
}
