/*
 * Receives the results WeChat sends back to the app, passes login authorisation results to
 * WeChatLogin and then finishes, so the screen has no layout and empty setup. onNewIntent does the
 * same for a result that arrives while the activity still exists.
 */
package com.callator.youyizhuan.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.launch.WeChatLogin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat answers here. handleIntent calls onResp at once, so the page closes right after it.
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI iwxapi;

    @Override
    public boolean hasLayout() {
        return false;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
    }

    @Override
    public void initView() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        iwxapi.handleIntent(getIntent(), this);
        exit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest result.
        setIntent(intent);
        iwxapi.handleIntent(intent, this);
        exit();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only login (SendAuth) responses are forwarded, with their error code, type and
        // authorisation code; other responses are ignored.
        if (resp instanceof SendAuth.Resp) {
            WeChatLogin.getInstance().onAuthResult(this, resp.errCode, resp.getType(), ((SendAuth.Resp) resp).code);
        }
    }

    @Override
    public void exit() {
        finish();
    }
}
