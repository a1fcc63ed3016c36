/*
 * Data model of a page's dialog request: a type choosing one or two buttons, a back-key flag, a
 * styled title and content, and the buttons' texts and colours.
 */
package com.callator.youyizhuan.data.model;

/**
 * 网页提示框配置
 */
public class tagJsDialog {
    public int type;//1、5:单个按钮；2:左右按钮
    public int back_enable;//1:返回键有效
    public tagStyle style_title;
    public tagStyle style_content;
    public tagButton btn_one;
    public tagButton btn_left;
    public tagButton btn_right;

    public static class tagStyle {
        public String text;
        public boolean is_html;
        public int gravity;//-1:左对齐；其他:居中
    }

    public static class tagButton {
        public String text;
        public String text_color;
    }
}
