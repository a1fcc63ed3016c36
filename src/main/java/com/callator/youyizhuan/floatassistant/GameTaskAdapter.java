/*
 * Binds each task item into a list row. The content text comes from Amount. The title is Desc,
 * with Scope added in parentheses in a separate colour when present. A card badge is styled by
 * SupportCard, and a cash marker is shown only when IsWechatCash is 1.
 */
package com.callator.youyizhuan.floatassistant;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.data.model.tagGameTaskItem;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

/**
 * 游戏任务列表的适配器，展示任务内容、奖励、卡片标签和提现标记
 */
public class GameTaskAdapter extends BaseQuickAdapter<tagGameTaskItem, BaseViewHolder> {
    public GameTaskAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder holder, tagGameTaskItem item) {
        holder.setText(R.id.item_game_task_txt_content, item.Amount);
        TextView titleView = holder.getView(R.id.item_game_task_txt_title);
        if (TextUtils.isEmpty(item.Scope)) {
            titleView.setText(item.Desc);
        } else {
            SpannableString spannableString = new SpannableString(item.Desc + " " +
                    "(" + item.Scope + ")");
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#4DA0FF"));
            // The span starts just after the space and runs to the end, covering "(Scope)". For
            // Desc "Win" and Scope "A", the text "Win (A)" is coloured from index 4 to 7.
            spannableString.setSpan(foregroundColorSpan, item.Desc.length() + 1, spannableString.length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            titleView.setText(spannableString);
        }

        TextView cardTxtAsist = holder.getView(R.id.item_game_task_title_card_txt_assist);
        // Rows are recycled, so the badge is made visible first; an earlier item may have left it
        // hidden.
        cardTxtAsist.setVisibility(View.VISIBLE);
        // Values 1 to 4 show CardDesc in one of three styles, with 3 and 4 sharing one. Both 0 and
        // any unknown value hide the badge.
        switch (item.SupportCard) {
            case 0:
                cardTxtAsist.setVisibility(View.GONE);
                break;
            case 1:
                cardTxtAsist.setText(item.CardDesc);
                cardTxtAsist.setTextColor(Color.parseColor("#FF632A"));
                cardTxtAsist.setBackgroundResource(R.drawable.bg_default_task_assist_orange);
                break;
            case 2:
                cardTxtAsist.setText(item.CardDesc);
                cardTxtAsist.setTextColor(Color.parseColor("#FFFFFF"));
                cardTxtAsist.setBackgroundResource(R.drawable.bg_default_task_assist_red);
                break;
            case 3:
            case 4:
                cardTxtAsist.setText(item.CardDesc);
                cardTxtAsist.setTextColor(Color.parseColor("#FFF12A"));
                cardTxtAsist.setBackgroundResource(R.drawable.bg_default_task_assist_purple);
                break;
            default:
                cardTxtAsist.setVisibility(View.GONE);
                break;
        }
        TextView forCash = holder.getView(R.id.item_game_task_txt_assist);
        if (item.IsWechatCash == 1) {
            forCash.setVisibility(View.VISIBLE);

        } else {
            forCash.setVisibility(View.GONE);
        }

    }
}
