package apiserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Stand-in for the app server's actBrushVideoInit (the API-server replacement). It keeps the
 * user's watched seconds. A report (watchTimes, serverTime, sign) counts only when signed as
 * CacheUtil.makeSign does, with the serverTime this user was last given. Countdown: rewardStatus 2, getIngot 0; once NEED_SECONDS are watched: getIngot > 0.
 */
public class VideoApi implements ApiServer.Api {

    static final int NEED_SECONDS = 30;
    static final int INGOT = 10;

    @Override
    public JSONObject handle(ApiServer server, Map<String, String> params) throws ApiServer.ApiError, JSONException {
        ApiServer.User user = server.userByToken(params.get("LoginToken"));
        int seconds = (Integer) user.state.getOrDefault("videoSeconds", 0);
        if (params.containsKey("watchTimes")) {
            String watchTimes = params.get("watchTimes");
            String serverTime = params.get("serverTime");
            String sign = md5(watchTimes + "&" + serverTime + "&" + user.token);
            if (!sign.equals(params.get("sign")) || !serverTime.equals(String.valueOf(user.state.get("videoServerTime")))) {
                throw new ApiServer.ApiError(10040, "数据校验失败");
            }
            seconds = Math.min(NEED_SECONDS, seconds + Integer.parseInt(watchTimes));
            user.state.put("videoSeconds", seconds);
        }
        long now = System.currentTimeMillis() / 1000;
        user.state.put("videoServerTime", now);

        int ingot = seconds >= NEED_SECONDS ? INGOT : 0;
        return new JSONObject()
                .put("needWatchTimes", NEED_SECONDS)
                .put("hasWatchTimes", seconds)
                .put("getIngot", ingot)
                .put("rewardStatus", 2)
                .put("getIngotTip", "领取" + INGOT + "金币")
                .put("getHongBaoTip", "领取红包")
                .put("ingotIcon", "")
                .put("hongBaoIcon", "")
                .put("serverTime", now);
    }

    private static String md5(String text) {
        try {
            StringBuilder sign = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sign.append(String.format("%02x", b & 0xff));
            }
            return sign.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
