// Stand-in for WeChat's old SDK (com.tencent.mm.sdk, not served by any registry): the members the app calls.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
