package com.callator.youyizhuan.base;

import java.util.Stack;

/**
 * activity管理
 */

public class ActivityStack {

    private static Stack<BaseActivity> activityStack = new Stack<>();

    public static void pushActivity(BaseActivity activity) {
        // The contains check keeps each activity in the stack at most once.
        if (activityStack != null && !activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    public static void popActivity(BaseActivity activity) {
        if (activityStack != null && activityStack.contains(activity)) {
            activityStack.remove(activity);
        }
    }

    public static void finishAll() {
        // Works from the top down. Each activity is popped before exit, so the loop ends once
        // the stack is empty.
        while (activityStack != null && !activityStack.isEmpty()) {
            BaseActivity activity = activityStack.lastElement();
            ActivityStack.popActivity(activity);
            activity.exit();
        }
    }

}
