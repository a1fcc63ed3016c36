/*
 * Shows one overlay window that holds either a small draggable ball or a full-screen panel, and
 * moves it between those two states. Touches on the ball flow through handleTouchDown,
 * handleTouchMove and handleTouchUp: a drag ends in a short animation that snaps the ball to the
 * left or right edge, and a short tap opens the full-screen panel. After each touch, the ICON_ANIM
 * message polls until no touch has come for about a second. It then slides the ball half off the
 * screen, dims it and rotates it. The shared layout params, savedX/savedY, side, fullScreen and
 * lastTouchTime fields link these steps and the show, hide and changeSide calls.
 */
package com.callator.youyizhuan.floatassistant;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.fc.tjlib.base.ScreenAdapter;

import common.core.lib.log.LogUtil;

/**
 * 包装浮窗View的manager
 *  主要做的事
 *  1.添加win
 *  2.remove win
 *  3.wrap floatView
 *  4.拖拽小圆之后的动画处理，停靠到两侧
 *  5.小圆和全屏的切换
 */
public class FloatWindowManager implements Handler.Callback{
    private static final String TAG = "tag";
    /**
     * What the Handler message means is local to this class; handleMessage reschedules it to poll
     * the time since the last touch.
     */
    private static final int ICON_ANIM = 629;
    private WindowManager.LayoutParams layoutParams;
    private Context context;
    private WindowManager windowManager;
    private DisplayMetrics displayMetrics;
    /**
     * The view currently attached to the window manager: either floatBall or windowWrapper,
     * swapped by replaceView.
     */
    private View windowView;
    /**
     * A FloatLayout that holds floatWindow pinned to its bottom; it is attached in place of the
     * ball while fullScreen is true.
     */
    private View windowWrapper;

    /**
     * True only between a successful addView in show and the removeView in hide; most window
     * updates check it first.
     */
    private boolean shown;
    private boolean fullScreen;
    // 0 未设置，1 右侧，2 左侧
    private int side;

    /**
     * Raw screen point where the current press began, compared on release to tell a tap from a
     * drag.
     */
    private float downX;
    private float downY;
    /**
     * Raw point of the previous touch event, so each move applies only the delta since the last
     * event.
     */
    private float lastRawX;
    private float lastRawY;
    /**
     * Screen size when the position was last stored; rescaleYPosition and changeSide use it to map
     * savedY onto a new height.
     */
    private int screenHeight;
    private int screenWidth;
    private long downTime;
    private int floatBallSize;
    private ViewFloatWindow floatWindow;
    private ViewFloatBall floatBall;
    private int statusBarHeight;
    /**
     * Ball position kept while the window is hidden or full screen, and restored by show and
     * switchToMini.
     */
    private int savedX;
    private int savedY;
    /**
     * Set while the snap or tuck animation runs and cleared in their end listeners; a new press is
     * ignored while it is set.
     */
    private boolean animating;
    private ValueAnimator sideAnimator;
    private ValueAnimator moveAnimator;
    /**
     * Half of the 62dp ball (31dp). A tucked ball sits this far past the screen edge.
     */
    private int halfBallWidth;
    /**
     * Timestamp read by the ICON_ANIM poll. Touches, and the start of a countdown, refresh it so
     * the tuck waits a full second.
     */
    private long lastTouchTime;
    private Handler handler;

    public FloatWindowManager(Context context) {
        this(context, null, null);
    }

    public FloatWindowManager(Context context, ViewFloatWindow floatWindow,ViewFloatBall floatBall) {
        this.context = context;
        // No window is shown yet, so replaceView only binds the ball and its touch listener here.
        setFloatBall(floatBall);
        wrapFloatWindow(floatWindow);
        initDisplayMetrics();
        initLayoutParams();
        statusBarHeight = getStatusBarHeight(getContext());
        floatBallSize = ScreenAdapter.dpToPx(62.0F);
        LogUtil.debug(TAG, "floatballHeight:" + floatBallSize + ",statusBarHeight：" + statusBarHeight);
        halfBallWidth = ScreenAdapter.dpToPx(31.0F);

        // The Handler is created on the calling thread's looper, so ICON_ANIM polling runs on that
        // thread.
        handler = new Handler(FloatWindowManager.this);
    }

    public void setFloatBall(ViewFloatBall floatBall) {
        if (floatBall != null) {
            this.floatBall = floatBall;
            replaceView(this.floatBall);
        }
    }

    /**
     * The view must be a ViewFloatWindow, since it is cast after wrapping. Its listener consumes
     * every touch, so only taps on the empty part of the wrapper reach FloatLayout.onTouchEvent
     * and close the panel.
     */
    public void wrapFloatWindow(View view) {
        if (view != null) {
            RelativeLayout layout = new FloatLayout(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            view.setOnTouchListener(new WindowTouchListener());
            view.setLayoutParams(params);
            layout.addView(view);
            this.floatWindow = (ViewFloatWindow) view;
            this.windowWrapper = layout;
        }
    }
    public WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * Bound by bindView to whichever view is attached. Drag handling applies only in mini mode,
     * and a touch outside the full-screen window collapses it back to the ball.
     */
    class BallTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (!fullScreen) {
                        handleTouchDown(motionEvent);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!fullScreen) {
                        handleTouchMove(motionEvent);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!fullScreen) {
                        handleTouchUp(motionEvent);
                    }
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    if (fullScreen) {
                        switchToMini();
                        return true;
                    }
                    break;
            }
            return false;
        }

    }



    /**
     * Consumes all touches on the panel content and records when each one ends, which delays the
     * tuck countdown.
     */
    class WindowTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                lastTouchTime = System.currentTimeMillis();
            }
            return true;
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case ICON_ANIM:
                if (System.currentTimeMillis() - lastTouchTime < 1000) {
                    if (fullScreen) {
                        lastTouchTime = System.currentTimeMillis() + 1000;
                    }
                    handler.sendEmptyMessageDelayed(ICON_ANIM, 200);
                } else {
                    if (!fullScreen) {
                        sideAnimator = createToSideAnimator();
                        sideAnimator.start();
                        animating = true;
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * A press stops any snap animation and any pending tuck. It restores full opacity and pulls a
     * tucked ball back within [0, width - ball size] before the drag begins.
     */
    private void handleTouchDown(MotionEvent motionEvent) {
        if (animating) return;
        if (moveAnimator != null && moveAnimator.isRunning()) {
            moveAnimator.cancel();
        }
        handler.removeMessages(ICON_ANIM);
        lastRawX = motionEvent.getRawX();
        lastRawY = motionEvent.getRawY();
        downX = lastRawX;
        downY = lastRawY;
        getLayoutParams().alpha = 1.0f;
        downTime = System.currentTimeMillis();
        lastTouchTime = System.currentTimeMillis();
        // 限制最小的时候x值不能为负数
        if (getLayoutParams().x < 0) {
            getLayoutParams().x = 0;
        } else { //限制拖动时大于屏幕的情况
            int maxX = getDisplayMetrics().widthPixels - floatBallSize;
            if (getLayoutParams().x > maxX) {
                getLayoutParams().x = maxX;
            }
        }
        if (isShown())
            getWindowManager().updateViewLayout(getWindowView(), getLayoutParams());
        floatBall.stopAnimation();
    }

    /**
     * A release within 15px of the press point is a tap. For example, a press at (100,200) and a
     * release at (110,190) count as a tap. Any larger move starts the 160ms snap to the nearest
     * edge.
     */
    private void handleTouchUp(MotionEvent motionEvent) {
        float rawX = motionEvent.getRawX();
        float rawY = motionEvent.getRawY();
        // 手指几乎没有移动时当作点击，展开为全屏
        if (rawX >= downX - 15 && rawX <= downX + 15 && rawY >= downY - 15
                && rawY <= downY + 15) {
            // A press held still for more than 1200ms does nothing except restart the tuck
            // countdown that handleTouchDown cancelled.
            if (System.currentTimeMillis() - downTime > 1200) { //长按事件，则不响应点击事件
                // The tuck countdown that the press stopped starts again.
                lastTouchTime = System.currentTimeMillis();
                handler.sendEmptyMessage(ICON_ANIM);
                return;
            }
            expandToFullscreen();
            return;
        }
        moveAnimator = createMoveAnimator(getLayoutParams().x, getLayoutParams().y);
        moveAnimator.start();
        animating = true;
    }

    /**
     * 初始化外观数据适配
     */
    private void initLayoutParams() {
        LogUtil.debug(TAG, "initLayoutParams()");
        // Watching outside touches delivers ACTION_OUTSIDE to the listeners. Not-touch-modal lets
        // touches elsewhere pass through to the apps below. Not-focusable keeps the keyboard and
        // focus with those apps.
        getLayoutParams().flags = getLayoutParams().flags
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        getLayoutParams().dimAmount = 0.2f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getLayoutParams().type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            getLayoutParams().type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;
        getLayoutParams().width = WindowManager.LayoutParams.WRAP_CONTENT;
        // With top-left gravity, x and y are pixel offsets from the screen's top-left corner,
        // which all the position math here assumes.
        getLayoutParams().gravity = Gravity.LEFT | Gravity.TOP;
        getLayoutParams().format = PixelFormat.RGBA_8888;
        getLayoutParams().alpha = 1.0f;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();
            initLayoutParams();
        }
        return layoutParams;
    }


    private void initDisplayMetrics() {
        windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * The two size getters are called only for their log output; their results are discarded. The
     * returned metrics are re-read from resources on each call, so sizes follow the current
     * orientation.
     */
    public DisplayMetrics getDisplayMetrics() {
        getScreenHeight();
        getAppScreenWidth();
        displayMetrics = getContext().getResources().getDisplayMetrics();
        LogUtil.debug(TAG, "h==" + displayMetrics.heightPixels +",w==" + displayMetrics.widthPixels);
        return displayMetrics;
    }

    public int getAppScreenWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return -1;
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        LogUtil.debug(TAG, "test getAppScreenWH,w==" + point.x +",h==" + point.y);
        return point.x;
    }


    public boolean isShown() {
        return shown;
    }

    public int getScreenHeight() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return -1;
        Point point = new Point();
        // getRealSize counts the system bars; the older fallback reports the app's usable size
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            wm.getDefaultDisplay().getRealSize(point);
        else wm.getDefaultDisplay().getSize(point);
        LogUtil.debug(TAG, "test getScreenWH,w==" + point.x +",h==" + point.y);
        return point.y;
    }


    public Context getContext() {
        return context;
    }

    public View getWindowView() {
        return windowView;
    }

    private void bindView(View view) {
        this.windowView = view;
        windowView.setOnTouchListener(new BallTouchListener());
    }


    /**
     * While shown, the old view is removed and the new one is added with the same layout params.
     * This is how mini and full-screen modes swap in place.
     */
    private void replaceView(View v) {
        if (v != null) {
            if (isShown()) {
                getWindowManager().removeView(windowView);
                bindView(v);
                getWindowManager().addView(windowView, getLayoutParams());
            } else {
                bindView(v);
            }
        }
    }

    /**
     * Maps savedY proportionally from the old usable height to the current one when the side
     * changes. With ball 186, status bar 72, old height 1920 and new height 1080, the range goes
     * from 1662 to 822. So savedY 831 becomes 831/1662*822 + 0.499, which is 411.
     */
    private void rescaleYPosition(int side) {
        if (this.side == side) return;
        int h = getDisplayMetrics().heightPixels;
        int w = getDisplayMetrics().widthPixels;
        savedY = (int) ((savedY * 1.0f / (screenHeight - floatBallSize - statusBarHeight) * (h - floatBallSize - statusBarHeight)) + 0.499);
        this.side = side;
        screenHeight = h;
        screenWidth = w;
    }

    /**
     * First placement: side 1 puts the ball at the right edge (x = width - ball size); any other
     * value puts it at x = 0. Either way it starts at half the screen height.
     */
    private void placeOnSide(int side) {
        screenHeight = getDisplayMetrics().heightPixels;
        screenWidth = getDisplayMetrics().widthPixels;
        if (side == 1) {
            getLayoutParams().x = screenWidth - floatBallSize;
            getLayoutParams().y = screenHeight / 2;
        } else {
            getLayoutParams().x = 0;
            getLayoutParams().y = screenHeight / 2;
        }
        this.side = side;
    }

    /**
     * Does nothing if already shown. With no side set yet, the ball takes the default edge
     * position. Otherwise the saved position is rescaled and clamped: for side 2 or a negative
     * savedX it goes to 0, else to at most width - ball size (savedX 1000 on a 1080 screen with a
     * 186 ball gives 894).
     */
    public void show(int side) {
        if (getWindowView() != null && !isShown()) {
            if (this.side == 0) {
                placeOnSide(side);
            } else {
                rescaleYPosition(side);
                if (!fullScreen) {
                    int x = savedX;
                    if (side == 2 || x < 0) {
                        x = 0;
                    } else {
                        x = screenWidth - floatBallSize < x ? screenWidth - floatBallSize : x;
                    }
                    getLayoutParams().x = x;
                    getLayoutParams().y = savedY;
                    floatBall.stopAnimation();
                    getLayoutParams().alpha = 1.0f;
                }
            }
            getWindowManager().addView(getWindowView(), getLayoutParams());
            LogUtil.debug(TAG, "show WindowManager x:" + layoutParams.x);
            LogUtil.debug(TAG, "show WindowManager y:" + layoutParams.y);

            shown = true;

            // Showing the ball starts the tuck countdown, as after any touch.
            if (!fullScreen) {
                lastTouchTime = System.currentTimeMillis();
                handler.sendEmptyMessage(ICON_ANIM);
            }


        }
    }

    /**
     * Only the mini position is saved here; in full screen x and y are 0 and saveMiniPosition has
     * already stored the ball's place.
     */
    public void hide() {
        if (getWindowView() != null && isShown()) {
            handler.removeMessages(ICON_ANIM);
            if (!fullScreen) {
                savedX = getLayoutParams().x;
                savedY = getLayoutParams().y;
            }
            getWindowManager().removeView(getWindowView());
            shown = false;
        }
    }

    /**
     * 获取状态栏高度
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        //获取状态栏高度的资源id
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Skipped when hidden, because updateViewLayout needs an attached view. With slideIn, x is
     * treated as the ball's centre and moved left by halfBallWidth.
     */
    private void moveWindowTo(float x, float y, boolean slideIn) {
        if (!isShown()) return;
        if (getWindowView() != null) {
            if (slideIn) {
                getLayoutParams().x = (int) (x - halfBallWidth);
                getLayoutParams().y = (int) y;
            } else {
                getLayoutParams().x = (int) x;
                getLayoutParams().y = (int) y;
            }
            getWindowManager().updateViewLayout(windowView, getLayoutParams());
        }
    }
    /**
     * Root of the full-screen panel; Back or any tap on its empty area collapses it to the ball.
     */
    class FloatLayout extends RelativeLayout {

        public FloatLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (getKeyDispatcherState() == null) {
                    return super.dispatchKeyEvent(event);
                }

                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null) {
                        state.startTracking(event, this);
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null && state.isTracking(event)
                            && !event.isCanceled()) {
                        LogUtil.debug(TAG, "tag key back");
                        switchToMini();
                        return true;
                    }
                }
                return super.dispatchKeyEvent(event);
            } else {
                return super.dispatchKeyEvent(event);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    switchToMini();
                    return true;
                case MotionEvent.ACTION_OUTSIDE:
                    switchToMini();
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * 缩小时float为Icon
     */
    public void switchToMini() {
        LogUtil.debug(TAG, "turnMini()");
        if (!isShown() || !fullScreen) return;
        fullScreen = false;

        // The flag is cleared and set again, so the net effect is that the window stays not
        // focusable.
        getLayoutParams().flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        getLayoutParams().flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;
        getLayoutParams().width = WindowManager.LayoutParams.WRAP_CONTENT;

        replaceView(floatBall);
        // 恢复透明度
        getLayoutParams().alpha = 1.0f;

        if (side == 2 && savedX > 0) savedX = 0;
        LogUtil.debug(TAG, "oldx==" + savedX + ",oldY==" + savedY);
        moveWindowTo(savedX, savedY, false);
        lastTouchTime = System.currentTimeMillis();
        handler.sendEmptyMessage(ICON_ANIM);

        floatWindow.dismissPopup();
    }

    /**
     * 展开为全屏
     */
    public void expandToFullscreen() {
        if (fullScreen) return;
        getLayoutParams().flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        getLayoutParams().flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;
        getLayoutParams().width = WindowManager.LayoutParams.MATCH_PARENT;

        saveMiniPosition(getLayoutParams().x, getLayoutParams().y);
        getLayoutParams().x = 0;
        getLayoutParams().y = 0;
        replaceView(windowWrapper);
        floatWindow.loadTaskDetail();//显示全屏悬浮窗信息
        handler.removeMessages(ICON_ANIM);
        fullScreen = true;
    }

    /**
     * Acts only when shown and the side differs. A mini ball away from the left edge is tucked
     * half off the new side: -halfBallWidth for side 2, or w - halfBallWidth otherwise. A ball at
     * x ≤ 0 keeps its x. In full screen, only the saved position is updated for later restore.
     */
    public void changeSide(int side) {
        if (!isShown() || this.side == side) return;
        int h = getDisplayMetrics().heightPixels;
        int w = getDisplayMetrics().widthPixels;
        int x = fullScreen ? savedX : getLayoutParams().x;
        int y = fullScreen ? savedY : getLayoutParams().y;
        // Uses the same proportional mapping as rescaleYPosition, with the old stored screenHeight
        // as the source range.
        savedY = (int) ((y * 1.0f / (screenHeight - floatBallSize - statusBarHeight) * (h - floatBallSize - statusBarHeight)) + 0.499);
        if (!fullScreen) {
            if (x > 0) {
                if (side == 2) {
                    savedX = -halfBallWidth;
                    moveWindowTo(-halfBallWidth, savedY, false);
                    floatBall.rotate(60);
                } else {
                    savedX = w - halfBallWidth;
                    moveWindowTo(w - halfBallWidth, savedY, false);
                    floatBall.rotate(-60);
                }
            } else {
                savedX = x;
                moveWindowTo(x, savedY, false);
                floatBall.rotate(60);
            }
        } else {
            if (x > 0) {
                savedX = w - halfBallWidth;
            } else {
                savedX = x;
            }
        }
        this.side = side;
        screenHeight = h;
        screenWidth = w;
    }

    /**
     * Each move applies the raw delta since the previous event. The result is clamped to x in [0,
     * width - ball] and y in [0, height - status bar - ball]. With width 1080 and ball 186, a drag
     * to x 950 stops at 894.
     */
    private void handleTouchMove(MotionEvent motionEvent) {
        lastTouchTime = System.currentTimeMillis();
        float newRawX = motionEvent.getRawX(), newRawY = motionEvent.getRawY();
        float dX = newRawX - lastRawX, dY = newRawY - lastRawY;
        lastRawX = motionEvent.getRawX();
        lastRawY = motionEvent.getRawY();

        int newX = getLayoutParams().x + (int) dX, newY = getLayoutParams().y + (int) dY;

        // 拖动时限制在屏幕范围内
        if (newX < 0) {
            newX = 0;
        } else if (newX > getDisplayMetrics().widthPixels - floatBallSize) {
            newX = getDisplayMetrics().widthPixels - floatBallSize;
        }
        if (newY < 0) {
            newY = 0;
        } else if (newY > getDisplayMetrics().heightPixels - statusBarHeight - floatBallSize) {
            newY = getDisplayMetrics().heightPixels - statusBarHeight - floatBallSize;
        }

        getLayoutParams().x = newX;
        getLayoutParams().y = newY;

        if (isShown()) {
         getWindowManager().updateViewLayout(windowView, getLayoutParams());
        }
    }

    /**
     * Linear interpolation of both coordinates, truncated to int, for the snap and tuck animators.
     */
    public class PointEvaluator implements TypeEvaluator {

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            Point startPoint = (Point) startValue;
            Point endPoint = (Point) endValue;
            return new Point((int) (startPoint.x + (endPoint.x - startPoint.x) * fraction),
                    (int) (startPoint.y + fraction * (endPoint.y - startPoint.y)));

        }
    }

    /**
     * The target y stays within [0, height - ball size]. The target x is 0 for side 2; otherwise
     * it is the nearer edge. On a 1080 screen, curX 600 > 540 snaps to 894, while 500 snaps to 0.
     */
    private ValueAnimator createMoveAnimator(float curX, float curY) {
        //y轴位置始终在限制条件下
        int endY = (int) curY;

        int maxY = getDisplayMetrics().heightPixels - floatBallSize;

        int endX;
        if (curY < 0) {
            endY = 0;
        } else if (curY > maxY) {
            endY = getDisplayMetrics().heightPixels - floatBallSize;
        }

        if (side == 2) {
            endX = 0;
        } else {
            if (curX > getDisplayMetrics().widthPixels / 2) {
                endX = getDisplayMetrics().widthPixels - floatBallSize;
            } else {
                endX = 0;
            }
        }

        ValueAnimator valueAnimator = ValueAnimator.ofObject(new PointEvaluator(),
                new Point((int) curX, (int) curY), new Point(endX, endY));
        LogUtil.debug(TAG, "move from (" + curX + "," + (curY) + ") to (" + endX + "," + endY + ")");
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Point point = (Point) valueAnimator.getAnimatedValue();
                if (isShown())
                    moveWindowTo(point.x, point.y, false);
            }
        });
        // When the snap ends, the animating guard is cleared and the tuck countdown starts again.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                lastTouchTime = System.currentTimeMillis();
                handler.sendEmptyMessage(ICON_ANIM);
                animating = false;
            }
        });
        valueAnimator.setDuration(160L);
        return valueAnimator;
    }

    /**
     * A ball at x = 0 slides halfBallWidth to the left. Any other x slides halfBallWidth to the
     * right, which assumes it was snapped to the right edge.
     */
    private ValueAnimator createToSideAnimator() {
        int curX = getLayoutParams().x;
        int curY = getLayoutParams().y;
        ValueAnimator toSideAnimator;
        LogUtil.debug(TAG, "toSideAnimator  x:" + curX);
        if (curX == 0) {
            toSideAnimator = ValueAnimator.ofObject(new PointEvaluator(), new Point(curX, curY), new Point(curX - halfBallWidth, curY));
        } else {
            toSideAnimator = ValueAnimator.ofObject(new PointEvaluator(), new Point(curX, curY), new Point(curX + halfBallWidth, curY));
        }
        toSideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Point point = (Point) valueAnimator.getAnimatedValue();
                moveWindowTo(point.x, point.y, false);
            }
        });
        toSideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animating = false;

                // The window may have been hidden during the 160ms slide. Dimming and rotation
                // need it attached, so they are skipped.
                if (!isShown()) return;

                getLayoutParams().alpha = 0.6f;
                getWindowManager().updateViewLayout(getWindowView(), getLayoutParams());
                // A negative x means the ball is tucked on the left, so it rotates the opposite
                // way from a right-side tuck.
                if (getLayoutParams().x < 0) {
                    floatBall.rotate(60);
                } else {
                    floatBall.rotate(-60);
                }
            }
        });
        toSideAnimator.setDuration(160L);
        return toSideAnimator;
    }

    /**
     * 保存缩小时悬浮球的位置（全屏时），保证x，y的有效性
     */
    private void saveMiniPosition(int x, int y) {
        int maxY = getDisplayMetrics().heightPixels - statusBarHeight - floatBallSize;
            if (y < 0) {
                y = 0;
            } else if (y > maxY) {
                y = getDisplayMetrics().heightPixels - statusBarHeight - floatBallSize;
            }

        if (side == 2) {
            x = 0;
        } else {
            if (x > getDisplayMetrics().widthPixels / 2) {
                x = getDisplayMetrics().widthPixels - floatBallSize;
            } else {
                x = 0;
            }
        }
        savedX = x;
        savedY = y;
    }
}
