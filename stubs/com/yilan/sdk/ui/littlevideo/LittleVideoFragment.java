package com.yilan.sdk.ui.littlevideo;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.yilan.sdk.common.YLInit;
import com.yilan.sdk.player.UserCallback;
import com.yilan.sdk.player.entity.PlayData;
import com.yilan.sdk.ui.configs.LittleVideoConfig;

/**
 * Stand-in for the little-video SDK's feed (not served). It plays nothing: play, pause and
 * complete report the player's states to the registered UserCallback.
 */
public class LittleVideoFragment extends Fragment {

    private PlayData current;

    public static LittleVideoFragment newInstance() {
        return new LittleVideoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    public void play(String taskId) {
        current = new PlayData(taskId);
        if (!YLInit.getInstance().isBuilt()) {
            report(8);
            return;
        }
        report(1);
        report(2);
    }

    public void pause() {
        report(3);
    }

    public void complete() {
        report(6);
    }

    private void report(int code) {
        UserCallback callback = LittleVideoConfig.getInstance().getUserCallback();
        if (callback != null) {
            callback.event(code, current, 0);
        }
    }
}
