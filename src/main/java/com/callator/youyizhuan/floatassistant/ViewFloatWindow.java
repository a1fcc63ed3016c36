/*
 * Builds the expanded floating assistant panel. It fetches a game task's detail over HTTP and
 * shows the result as account rows split across two columns, a task list that is diffed in place
 * against the previous load, and a reward banner rotated by two chained ObjectAnimators. Callers
 * set the login token and task id with setTaskParams before loadTaskDetail, whose callback feeds
 * updateUserInfo, which switches between the loading, error, no-account and content layouts. One
 * Handler bound to this view runs the delayed UI steps and the timed dismissal of a hint popup,
 * which ViewInfoItem rows also raise after copying text. Clicks open the main activity, collapse
 * to the mini window through FloatWindowManager, or refresh, and some of them send a statistic
 * request.
 */
package com.callator.youyizhuan.floatassistant;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.core.lib.http.HttpHelper;
import common.core.lib.http.model.HttpError;
import common.core.lib.http.model.RequestInfo;
import common.core.lib.http.callback.HttpCallback;
import common.core.lib.log.LogUtil;
import core.lib.common.util.JsonUtil;

import com.fc.tjlib.base.ScreenAdapter;
import com.callator.youyizhuan.R;
import com.callator.youyizhuan.base.YYApplication;
import com.callator.youyizhuan.config.ApiConfig;
import com.callator.youyizhuan.data.model.tagGameTaskItem;
import com.callator.youyizhuan.data.model.tagGameUserInfo;
import com.callator.youyizhuan.launch.CacheUtil;
import com.callator.youyizhuan.ui.MainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements Handler.Callback so its own handleMessage receives the popup dismissal message sent
 * through the handler built in initViews.
 */
public class ViewFloatWindow extends RelativeLayout implements View.OnClickListener, Handler.Callback {
    /**
     * 上下文
     */
    private Context context;

    /**
     * 提示弹窗
     */
    private RelativeLayout popupLayout;

    private TextView popupText;

    private AnimationSet popupInAnimation;

    private AnimationSet popupOutAnimation;

    /**
     * True from showPopup until hidePopup or dismissPopup; showPopup reads it to cut short a popup
     * that is still showing.
     */
    private boolean popupVisible;

    /**
     * 主体部分
     */
    private RelativeLayout squareLayout;

    private TextView closeButton;

    private TextView openAppButton;

    private TextView refreshButton;

    private RelativeLayout noAccountLayout;

    private TextView noAccountTip;

    private RelativeLayout accountContentLayout;

    private LinearLayout leftColumn;

    private LinearLayout rightColumn;

    private RecyclerView taskList;

    private GameTaskAdapter taskAdapter;

    private RelativeLayout rewardLayout;

    private TextView rewardLabel;

    private TextView rewardDesc;

    private TextView rewardAmount;

    private RelativeLayout loadingLayout;

    private LinearLayout errorLayout;

    private TextView errorText;

    /**
     * Wall-clock time of the last successful load; it stays 0 until one, so the first refresh
     * click always sends a request, and a failed load leaves it unchanged.
     */
    private long lastLoadTime;

    /**
     * 奖励动画参数
     */
    private ObjectAnimator enterAnimator;

    private ObjectAnimator exitAnimator;

    /**
     * Position in userInfo.RewardData of the entry the banner shows next; once it reaches
     * rewardCount the banner switches to today's total and the rotation ends.
     */
    private int rewardIndex;

    private int rewardCount;

    /**
     * Banner height in pixels, read once when a rotation starts and used for the slide distance.
     */
    private int rewardItemHeight;

    /**
     * Last successfully loaded data, set only together with lastLoadTime.
     */
    private tagGameUserInfo userInfo;

    private Handler handler;

    private static final int MSG_DISMISS_POPUP = 100;

    /**
     * Sent as LoginToken and IDTask with the detail request, and the token also with statistic
     * requests; set only by setTaskParams.
     */
    private String loginToken;

    private String taskId;


    /**
     * Null until setFloatManager is called, and while null the close button does nothing.
     */
    private FloatWindowManager floatManager;

    public void setFloatManager(FloatWindowManager mFloatManager) {
        floatManager = mFloatManager;
    }


    public ViewFloatWindow(Context context) {
        this(context, null);
    }

    public ViewFloatWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewFloatWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        popupInAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.animset_float_temp_popup_in);
        popupOutAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.animset_float_temp_popup_out);
        // The popup is hidden only when the out animation ends, so a timed dismissal fades out
        // instead of vanishing at once.
        popupOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popupLayout.setVisibility(GONE);
            }
        });
        // A Handler built without a Looper binds to the looper of the thread creating it, here the
        // thread that constructs the view.
        handler = new Handler(this);

        inflate(context, R.layout.float_window, this);

        popupLayout = findViewById(R.id.rl_popup);
        popupLayout.setVisibility(View.GONE);
        popupText = findViewById(R.id.tv_popup_info);

        squareLayout = findViewById(R.id.rl_square);
        closeButton = findViewById(R.id.tv_block_close);
        openAppButton = findViewById(R.id.tv_open_app);

        // The panel is made square with the shorter screen side, e.g. 1080 by 1080 on a 1080x2340
        // display in either orientation.
        int drawSize = Math.min(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
        squareLayout.getLayoutParams().height = drawSize;
        squareLayout.getLayoutParams().width = drawSize;


        closeButton.setOnClickListener(this);
        openAppButton.setOnClickListener(this);
        refreshButton = findViewById(R.id.tv_task_refresh);
        refreshButton.setOnClickListener(this);

        noAccountLayout = findViewById(R.id.rl_account_null);
        noAccountTip = findViewById(R.id.tv_account_null_tip);
        accountContentLayout = findViewById(R.id.rl_reward_content);
        leftColumn = findViewById(R.id.ll_column_left);
        rightColumn = findViewById(R.id.ll_column_right);
        taskList = findViewById(R.id.rv_task_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        taskList.setLayoutManager(layoutManager);
        taskAdapter = new GameTaskAdapter(R.layout.item_view_task);
        taskList.setAdapter(taskAdapter);

        // Rows added by the diff in updateUserInfo animate in over 1000 ms and removed rows out
        // over 500 ms.
        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(1000);
        animator.setRemoveDuration(500);
        taskList.setItemAnimator(animator);

        rewardLayout = findViewById(R.id.rl_reward_silent);
        rewardLabel = findViewById(R.id.tv_reward_silent_tip);
        rewardDesc = findViewById(R.id.tv_reward_silent_content);
        rewardAmount = findViewById(R.id.tv_total_2_today);


        loadingLayout = findViewById(R.id.rl_task_loading);
        errorLayout = findViewById(R.id.ll_task_error);
        errorText = findViewById(R.id.tv_error_info);

        // Both content layouts start INVISIBLE rather than GONE, so they keep their layout space
        // until the first load decides which one to show.
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        noAccountLayout.setVisibility(INVISIBLE);
        accountContentLayout.setVisibility(INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_open_app:
                openMainActivity();
                reportStat(1, "2006");
                break;

            case R.id.tv_block_close:
                if (floatManager != null) {
                    floatManager.switchToMini();
                }
                break;

            case R.id.tv_task_refresh:
                // Within 3 s of the last successful load no request is sent; the loading view
                // shows for 500 ms and the previous content comes back. userInfo is non-null here
                // because lastLoadTime is only set together with it.
                if (System.currentTimeMillis() - lastLoadTime < 3000) {
                    noAccountLayout.setVisibility(GONE);
                    accountContentLayout.setVisibility(INVISIBLE);
                    loadingLayout.setVisibility(VISIBLE);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (userInfo.AccountInfo != null && userInfo.AccountInfo.size() > 0) {
                                accountContentLayout.setVisibility(VISIBLE);
                            } else {
                                noAccountLayout.setVisibility(VISIBLE);
                            }
                            loadingLayout.setVisibility(GONE);
                        }
                    }, 500);

                } else {
                    // Otherwise a real reload is made and the refresh is reported.
                    loadTaskDetail();
                    reportStat(1, "2005");
                }
                break;

            default:
                break;
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        // The flag lets startActivity run from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // After 800 ms, a foreground state other than 1 is taken to mean the launch did not reach
        // the foreground. The hint popup then stays for 3.5 s.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (YYApplication.getInstance().getForegroundState() != 1) {
                    showPopup("通过【我的-开启任务助手】开启 “后台弹出界面“ 权限后，才能使用该功能呢", 1);

                    reportStat(1, "2006_Fail");
                } else {
                    reportStat(1, "2006_Ok");
                }
            }
        }, 800);
    }

    /**
     * Runs at the end of each exit slide. It fills the banner with reward rewardIndex or, once the
     * index reaches rewardCount, with today's total, then slides it in again. Missing reward data
     * forces rewardCount to 0 so the total is shown. With two rewards the banner shows reward 0,
     * reward 1, then the total, and stops because the enter listener no longer starts an exit.
     */
    private void showReward() {
        if (userInfo == null || userInfo.RewardData == null || userInfo.RewardData.size() <= 0) {
            rewardCount = 0;
        }

        if (rewardIndex < rewardCount) {
            rewardDesc.setText(userInfo.RewardData.get(rewardIndex).Desc);
            rewardAmount.setText(String.format("共%s元", userInfo.RewardData.get(rewardIndex).Amount));
        } else {
            rewardLabel.setVisibility(View.GONE);
            rewardDesc.setText("今日获得该游戏奖励");
            rewardAmount.setText(String.format("共%s元", userInfo.TodayAmount));
        }

        enterAnimator.start();
    }

    private void startExitAnimation() {
        exitAnimator.start();
    }

    /**
     * Reads the banner's laid-out height, so it is run from the delayed post in updateUserInfo.
     * The enter slide starts rewardItemHeight plus dis below and the exit slide ends the same
     * distance above, where dis is half the gap between 36dp and the height: if 36dp is 108 px and
     * the height 60 px, dis is 24 and each slide spans 84 px.
     */
    private void startRewardAnimation() {
        if (userInfo != null && userInfo.RewardData != null && userInfo.RewardData.size() > 0) {
            rewardLabel.setVisibility(View.VISIBLE);
            rewardCount = userInfo.RewardData.size();
            rewardIndex = 0;
            rewardDesc.setText(userInfo.RewardData.get(rewardIndex).Desc);
            rewardAmount.setText(String.format("共%s元", userInfo.RewardData.get(rewardIndex).Amount));

            LogUtil.debug("tag", "rewardRLHeight:" + rewardLayout.getHeight());
            rewardItemHeight = rewardLayout.getHeight();

            int dis = (ScreenAdapter.dpToPx(36f) - rewardItemHeight) / 2;
            enterAnimator = ObjectAnimator.ofFloat(rewardLayout, "translationY",
                    rewardItemHeight + dis, 0);
            enterAnimator.setDuration(500);
            enterAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Only advances while a reward remains; after the total is shown the chain
                    // stops here.
                    if (rewardIndex < rewardCount) {
                        rewardIndex++;
                        startExitAnimation();
                    }
                }
            });

            exitAnimator = ObjectAnimator.ofFloat(rewardLayout, "translationY", 0, -(rewardItemHeight + dis));
            exitAnimator.setDuration(500);
            // Each entry stays in place for 1 s before sliding out.
            exitAnimator.setStartDelay(1000);
            exitAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    showReward();
                }
            });

            enterAnimator.start();
        }
    }

    /**
     * Resets the panel to its blank state and clears old account rows. It sends nothing, so
     * loadTaskDetail has to follow for the new token and id to be used.
     */
    public void setTaskParams(String loginToken, String taskId) {
        loadingLayout.setVisibility(GONE);
        errorLayout.setVisibility(GONE);
        noAccountLayout.setVisibility(INVISIBLE);
        accountContentLayout.setVisibility(INVISIBLE);

        leftColumn.removeAllViews();
        rightColumn.removeAllViews();

        this.loginToken = loginToken;
        this.taskId = taskId;
    }

    public void loadTaskDetail() {
        errorLayout.setVisibility(GONE);
        noAccountLayout.setVisibility(GONE);
        accountContentLayout.setVisibility(INVISIBLE);
        loadingLayout.setVisibility(VISIBLE);

        Map<String, Object> params = new HashMap<>();
        params.put("LoginToken", loginToken);
        params.put("IDTask", taskId);

        // Both callbacks end in updateUserInfo, which hides the loading view; a failure passes
        // null data with the error code and message.
        HttpHelper.request(ApiConfig.baseUrl + "gameTaskDetail", params, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                tagGameUserInfo userInfo = JsonUtil.fromJson(jsonObject, tagGameUserInfo.class);
                updateUserInfo(userInfo, 0, null);
            }

            @Override
            public void onFailure(HttpError error, RequestInfo requestInfo) {
                updateUserInfo(null, error.getCode(), error.getMessage());
            }
        });
    }

    /**
     * Copies each of six fields that differ from newItem into exist and returns whether any did,
     * so only changed rows get notifyItemChanged. TextUtils.equals counts two nulls as equal.
     */
    private boolean updateTaskItem(tagGameTaskItem exist, tagGameTaskItem newItem) {
        boolean changed = false;
        if (!TextUtils.equals(exist.Amount, newItem.Amount)) {
            exist.Amount = newItem.Amount;
            changed = true;
        }

        if (!TextUtils.equals(exist.Desc, newItem.Desc)) {
            exist.Desc = newItem.Desc;
            changed = true;
        }

        if (!TextUtils.equals(exist.Scope, newItem.Scope)) {
            exist.Scope = newItem.Scope;
            changed = true;
        }

        if (exist.SupportCard != newItem.SupportCard) {
            exist.SupportCard = newItem.SupportCard;
            changed = true;
        }

        if (!TextUtils.equals(exist.CardDesc, newItem.CardDesc)) {
            exist.CardDesc = newItem.CardDesc;
            changed = true;
        }

        if (exist.IsWechatCash != newItem.IsWechatCash) {
            exist.IsWechatCash = newItem.IsWechatCash;
            changed = true;
        }

        return changed;
    }

    /**
     * Applies a load result. Null data shows the error layout, data without account info shows the
     * no-account tip, and otherwise the account rows, task list and reward banner are rebuilt.
     */
    private void updateUserInfo(tagGameUserInfo userInfo, int errorCode, String errorInfo) {
        loadingLayout.setVisibility(GONE);

        if (userInfo != null) {
            lastLoadTime = System.currentTimeMillis();
            this.userInfo = userInfo;
            // The last load's reward rotation stops here, or it would read these rewards with its
            // own index.
            if (enterAnimator != null) {
                enterAnimator.removeAllListeners();
                enterAnimator.cancel();
                exitAnimator.removeAllListeners();
                exitAnimator.cancel();
                rewardLayout.setTranslationY(0);
            }
            if (userInfo.AccountInfo != null && userInfo.AccountInfo.size() > 0) {
                accountContentLayout.setVisibility(VISIBLE);
                leftColumn.removeAllViews();
                rightColumn.removeAllViews();

                // Rows alternate between the columns: with five entries, indices 0, 2 and 4 go
                // left and 1 and 3 go right.
                int accountItemCount = userInfo.AccountInfo.size();
                for (int i = 0; i < accountItemCount; i++) {
                    ViewInfoItem infoItem = new ViewInfoItem(context);
                    tagGameUserInfo.AccountInfoItem valItem = userInfo.AccountInfo.get(i);
                    infoItem.setData(this, valItem.Key, valItem.Val);
                    if (i % 2 == 0) {
                        leftColumn.addView(infoItem);
                    } else {
                        rightColumn.addView(infoItem);
                    }
                }

                // Taken before the diff; it bounds the removal passes below, since each pass
                // removes at most one task.
                int existCount = taskAdapter.getData().size();
                if (userInfo.TaskData != null && userInfo.TaskData.size() > 0) {
                    int newCount = userInfo.TaskData.size();

                    if (existCount > 0) {
                        // Each pass resumes at the position where the previous pass removed a task
                        for (int i = 0, index = 0; i < existCount; i++) {
                            List<tagGameTaskItem> taskList = taskAdapter.getData();
                            int count = taskList.size();
                            int next = index;

                            for (; index < count; index++) {
                                tagGameTaskItem existItem = taskList.get(index);
                                String existId = existItem.Id;
                                boolean isExist = false;
                                for (int k = 0; k < newCount; k++) {
                                    tagGameTaskItem newItem = userInfo.TaskData.get(k);
                                    // Existing ids are compared with equals, so every task already
                                    // in the adapter needs a non-null Id.
                                    if (existId.equals(newItem.Id)) {
                                        isExist = true;

                                        if (updateTaskItem(existItem, newItem)) {
                                            taskAdapter.notifyItemChanged(index);
                                        }
                                        break;
                                    }
                                }

                                // The first task whose Id is absent from the new data is removed,
                                // and the scan breaks without advancing next. The next pass
                                // therefore starts at the task that moved into its place; once a
                                // pass removes nothing, index equals the size and later passes do
                                // nothing.
                                if (!isExist) {
                                    taskAdapter.remove(index);
                                    break;
                                }
                                next++;
                            }
                            index = next;
                        }

                        int adapterCount = taskAdapter.getData().size();
                        if (adapterCount > 0) {
                            // New tasks already in the adapter get addFlag cleared, and the
                            // flagged rest are then inserted at their index in the new list. With
                            // adapter [A, C] and new data [A, B, C] where B's flag is set, B goes
                            // in at 1, giving [A, B, C].
                            for (int i = 0; i < newCount; i++) {
                                String newId = userInfo.TaskData.get(i).Id;
                                for (int j = 0; j < adapterCount; j++) {
                                    if (taskAdapter.getData().get(j).Id.equals(newId)) {
                                        userInfo.TaskData.get(i).addFlag = false;
                                        break;
                                    }
                                }
                            }

                            for (int i = 0; i < newCount; i++) {
                                if (userInfo.TaskData.get(i).addFlag) {
                                    taskAdapter.addData(i, userInfo.TaskData.get(i));
                                }
                            }
                        } else {
                            // Every old task was removed, so the new ones are appended in order.
                            for (int i = 0; i < newCount; i++) {
                                taskAdapter.addData(userInfo.TaskData.get(i));
                            }
                        }

                    } else {
                        for (int i = 0; i < newCount; i++) {
                            taskAdapter.addData(userInfo.TaskData.get(i));
                        }
                    }
                } else {
                    // With no task data, existing rows are removed one at a time from the front so
                    // each plays the remove animation.
                    for (int i = 0; i < existCount; i++) {
                        taskAdapter.remove(0);
                    }
                }


                if (userInfo.RewardData != null && userInfo.RewardData.size() > 0) {
                    // The banner stays INVISIBLE, keeping its layout, for 1 s before the rotation
                    // starts and reads its height.
                    rewardLayout.setVisibility(INVISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rewardLayout.setVisibility(VISIBLE);
                            startRewardAnimation();
                        }
                    }, 1000);
                } else {
                    // Without rewards the banner shows only today's total, with the label hidden.
                    rewardLabel.setVisibility(View.GONE);
                    rewardDesc.setText("今日获得该游戏奖励");
                    rewardAmount.setText(String.format("共%s元", userInfo.TodayAmount));
                }
            } else {
                noAccountLayout.setVisibility(VISIBLE);
                noAccountTip.setText(userInfo.NoAccountTip);
            }
        } else {
            errorLayout.setVisibility(VISIBLE);
            if (errorCode == HttpHelper.ERROR_NETWORK) {
                errorText.setText("网络异常\n请检查网络后刷新");
            } else {
                // For example, code 500 gives "接口异常（500）" above the update-failed line.
                errorText.setText(String.format(Locale.getDefault(), "接口异常（%d）\n数据更新失败", errorCode));
            }
        }
    }


    /**
     * A popup already showing is hidden at once and its pending dismissal dropped, so the new text
     * gets its full time: 3.5 s for type 1 and 2 s for any other type. After that, handleMessage
     * plays the out animation.
     */
    public void showPopup(String tips, int type) {
        if (popupVisible) {
            hidePopup(false);
            handler.removeMessages(MSG_DISMISS_POPUP);
        }

        popupVisible = true;
        popupText.setText(tips);
        popupLayout.setVisibility(VISIBLE);
        popupLayout.startAnimation(popupInAnimation);

        Message message = Message.obtain(handler, MSG_DISMISS_POPUP);
        handler.sendMessageDelayed(message, type == 1 ? 3500 : 2000);
    }

    /**
     * Hides the popup immediately, without the out animation, and cancels its timed dismissal; it
     * does nothing when no popup is showing.
     */
    public void dismissPopup() {
        if (popupVisible) {
            popupVisible = false;
            popupLayout.clearAnimation();
            popupLayout.setVisibility(GONE);
            handler.removeMessages(MSG_DISMISS_POPUP);
        }
    }

    /**
     * With playAnimation the layout stays visible until the out animation's listener sets it GONE.
     */
    private void hidePopup(boolean playAnimation) {
        popupVisible = false;
        popupLayout.clearAnimation();
        if (playAnimation) {
            LogUtil.debug("start anioutset");
            popupLayout.startAnimation(popupOutAnimation);
        } else {
            popupLayout.setVisibility(GONE);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_DISMISS_POPUP) {
            hidePopup(true);
        }
        // Returning false lets the Handler also run its own handleMessage.
        return false;
    }

    /**
     * Sends a statistic request through CacheUtil with the login token, type and action appended
     * as query parameters.
     */
    private void reportStat(int iType, String sAction) {
        String url = "https://api.taskapp.example/web/actStat" +
                "?token=" + loginToken +
                "&type=" + iType +
                "&action=" + sAction;

        CacheUtil.sendRequest(url);
    }
}
