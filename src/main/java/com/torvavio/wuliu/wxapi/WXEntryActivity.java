package com.torvavio.wuliu.wxapi;

import android.app.Activity;

import com.torvavio.wuliu.tools.Tools;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * Entry point for WeChat SDK callbacks; requests are ignored and responses are only logged.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onReq(BaseReq baseReq) {
        // ignore
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Tools.log("errStr:" + baseResp.errStr);
        Tools.log("errCode:" + baseResp.errCode);
    }
}
