/*
 * Checks natShowGDTVideo's answers against a RewardVideoAD whose outcome is set by fill: without
 * fill it answers -1, with true 1, and with false 0. tearDown resets fill to null, so an outcome
 * set by one test never reaches the next.
 */
package com.callator.youyizhuan.reward;

import static org.junit.Assert.assertEquals;

import com.callator.youyizhuan.ui.web.Page;
import com.qq.e.ads.rewardvideo.RewardVideoAD;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** natShowGDTVideo answers as the ad ends. */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {
    static final String AD = "{\"posId\":\"7020\"}";

    @After
    public void tearDown() {
        RewardVideoAD.fill(null);
    }

    @Test
    public void noAdIsNoReward() throws Exception {
        assertEquals("{\"result\":-1}", Page.web().call("natShowGDTVideo", AD));
    }

    @Test
    public void filledAdAnswersRewardOrClose() throws Exception {
        Page p = Page.web();
        // The same page serves both calls, so each answer follows the fill set just before it.
        RewardVideoAD.fill(true);
        assertEquals("{\"result\":1}", p.call("natShowGDTVideo", AD));
        RewardVideoAD.fill(false);
        assertEquals("{\"result\":0}", p.call("natShowGDTVideo", AD));
    }

    @Test
    public void twoRequestsInOneQueueGetOneAnswerEach() throws Exception {
        Page p = Page.web();
        RewardVideoAD.fill(true);
        List<String> first = new ArrayList<>(), second = new ArrayList<>();
        // Both requests are queued before the looper runs, so the manager must keep their
        // callbacks apart.
        RewardVideoManager.getInstance().showVideo(p.act, first::add, AD);
        RewardVideoManager.getInstance().showVideo(p.act, second::add, "{\"posId\":\"8866031\"}");
        // Running the queued work delivers both answers.
        Page.idle();
        // Each callback gets exactly one answer, never two and never the other request's.
        assertEquals(List.of("{\"result\":1}"), first);
        assertEquals(List.of("{\"result\":1}"), second);
    }
}
