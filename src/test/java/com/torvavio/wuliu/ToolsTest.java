/*
 * Tests of the Tools helpers, the region cache, UpdateManager and the date header rule, run under
 * Robolectric so that TextView and the application context exist. Each test calls the code
 * directly and checks its return value, its fields or the callbacks it fires.
 */
package com.torvavio.wuliu;

import android.widget.TextView;

import com.torvavio.wuliu.bean.UserBean;
import com.torvavio.wuliu.tools.DataCacheManager;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.tools.UpdateManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ToolsTest extends AppCase {

    @Test
    public void emptinessOfEachKind() {
        TextView tv = new TextView(RuntimeEnvironment.getApplication());
        tv.setText("  ");
        // Whitespace-only text, zero, an empty list and a TextView with blank text all count as
        // empty.
        assertTrue(Tools.isEmpty(null) && Tools.isEmpty(" ") && Tools.isEmpty(0) && Tools.isEmpty(tv)
                && Tools.isEmpty(new ArrayList<String>()));
        tv.setText("a");
        assertTrue(Tools.isNotEmpty("a") && Tools.isNotEmpty(3) && Tools.isNotEmpty(tv)
                && Tools.isNotEmpty(Collections.singletonList(1)));
    }

    @Test
    public void paramsCarryTheLoggedInToken() {
        // Null input yields an empty map, not null.
        assertTrue(Tools.getEncryptParams(null).isEmpty());
        user().userBean = new UserBean();
        user().userBean.token = "tk";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("page", 1);
        Map<String, Object> sent = Tools.getEncryptParams(params);
        assertEquals("tk", sent.get("token"));
        assertEquals(1, sent.get("page"));
        // The token is added to the returned map only, and the caller's map is left without it.
        assertFalse(params.containsKey("token"));
    }

    @Test
    public void idCardCheckDigitAndDate() {
        // This number is valid. The weighted sum of the first 17 digits is 167, and 167 mod 11 is
        // 2, which maps to check digit X.
        assertEquals("该身份证有效！", Tools.IDCardValidate("11010519491231002X"));
        // The same number with check digit 1 in place of X.
        assertNotEquals("该身份证有效！", Tools.IDCardValidate("110105194912310021"));
        // Month 13 is not a valid date.
        assertNotEquals("该身份证有效！", Tools.IDCardValidate("11010519491331002X"));
    }

    @Test
    public void regionIdsFromDistrictAdcode() {
        DataCacheManager cache = DataCacheManager.getInstance();
        // The district code carries its parents. Keeping the first two digits gives province
        // 440000, and keeping the first four gives city 440100.
        cache.initRegionId(440106);
        assertEquals(440000, cache.currProvinceId);
        assertEquals(440100, cache.currCityId);
        assertEquals(440106, cache.currDistrictId);
    }

    @Test
    public void downloadAfterACancelRunsToTheSignatureCheck() throws Exception {
        List<String> events = new ArrayList<>();
        UpdateManager update = new UpdateManager(RuntimeEnvironment.getApplication(), new UpdateManager.UpdateCallback() {
            public void downloadProgressChanged(int progress) {
            }

            public void checkUpdateCompleted(Boolean hasUpdate, CharSequence newVersion) {
                events.add("checked");
            }

            public void downloadCompleted(Boolean success, CharSequence errorMsg) {
                events.add(success + " " + errorMsg);
            }

            public void downloadCanceled() {
                events.add("canceled");
            }
        });
        update.checkUpdate();
        waitFor(() -> events.contains("checked"));
        // Cancelling before the download starts must not stop the download that follows.
        update.cancelDownload();
        update.downloadPackage();
        waitFor(() -> events.size() > 1);
        // The second event is the completion callback, written as success plus message. It must
        // report false with the signature check failure, not canceled.
        assertEquals("false 安装包签名校验失败", events.get(1));
    }

    @Test
    public void dateHeaderShownOnlyAcrossDays() {
        // Same day, so no date header, even ten hours apart.
        assertFalse(Tools.isShowTime("2026-12-12 18:00:00", "2026-12-12 08:00:00", 1));
        // Different days, so the header shows, though the times are only nine hours apart.
        assertTrue(Tools.isShowTime("2026-12-12 08:00:00", "2026-12-11 23:00:00", 1));
    }
}
