// Stand-in for WeChat's old SDK (com.tencent.mm.sdk, not served by any registry). A billing service: there is no
// WeChat app here, so a pay request is never sent and nothing is ever paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                // Only checks the id is non-empty; the real SDK registers with WeChat.
                return id != null && id.length() > 0;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }

            // WeChat's answer comes back as the extras of the intent that opens the app's entry activity
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("errCode")) return false;
                BaseResp resp = new BaseResp() {
                };
                resp.errCode = intent.getIntExtra("errCode", 0);
                resp.errStr = intent.getStringExtra("errStr");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
