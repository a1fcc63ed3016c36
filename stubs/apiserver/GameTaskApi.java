// Stand-in for the app server's gameTaskDetail (the float panel's account, tasks and rewards).
package apiserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Answers the detail a user has for one game task. The user's state holds it under
 * "gameTask_" + IDTask as {AccountInfo:[{Key,Val}], TaskData:[...], RewardData:[{Desc,Amount}],
 * TodayAmount}; a task without an account there gets the no-account tip.
 */
public class GameTaskApi implements ApiServer.Api {

    @Override
    public JSONObject handle(ApiServer server, Map<String, String> params) throws ApiServer.ApiError, JSONException {
        ApiServer.User user = server.userByToken(params.get("LoginToken"));
        Object detail = user.state.get("gameTask_" + params.get("IDTask"));
        if (detail instanceof JSONObject) {
            return (JSONObject) detail;
        }
        return new JSONObject().put("NoAccountTip", "暂未查询到您的游戏账号，请先进入游戏创建角色");
    }
}
