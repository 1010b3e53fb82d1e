package com.torvavio.wuliu.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.torvavio.wuliu.tools.Tools;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Entry point for WeChat SDK callbacks; requests are ignored and responses are only logged, then the
 * activity closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // ignore
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Tools.log("errStr:" + baseResp.errStr);
        Tools.log("errCode:" + baseResp.errCode);
        finish();
    }
}
