package com.callator.youyizhuan.reward;

import static org.junit.Assert.assertEquals;

import com.callator.youyizhuan.ui.web.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {

    @Test
    public void rewarded() throws Exception {
        assertEquals("{\"result\":1}", Page.web().call("natShowGDTVideo", "{\"posId\":\"7020\"}"));
    }

    @Test
    public void noPositionIsAnError() throws Exception {
        assertEquals("{\"result\":-1}", Page.web().call("natShowGDTVideo", "{}"));
    }
}
