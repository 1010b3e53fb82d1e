/*
 * Process-wide singleton holding region data, recently chosen regions, the located region ids and
 * the car type and car length lists. The car lists are read lazily as Gson JSON from a private
 * SharedPreferences file on the first get and written back on every set. After a set, the
 * in-memory list and the stored JSON therefore hold the same list. The region fields are public
 * and are filled and read directly by callers.
 */
package com.torvavio.wuliu.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvavio.wuliu.App;
import com.torvavio.wuliu.bean.RegionFilterBean;
import com.torvavio.wuliu.bean.SimpleInfoBean;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.util.GsonTools;

/**
 * 全局数据缓存: 地区、最近选择的地区、当前定位地区、车长车型
 */
public class DataCacheManager {

    private static final String PREFS_NAME = "data_cache";
    private static final String KEY_CAR_TYPE = "carType";
    private static final String KEY_CAR_LENGTH = "carLength";

    /**
     * Created on the first getInstance call; that method is synchronized so concurrent first calls
     * still share one instance.
     */
    private static DataCacheManager instance;

    /** 省>市>区>街道, 由WelcomeActivity从raw/newregion读取 */
    public List<RegionFilterBean> provinces;
    /** 最近选择的地区, 最新的在前 */
    public List<RegionFilterBean> cacheCity = new ArrayList<RegionFilterBean>();
    /** 当前定位所在的地区 */
    public int currProvinceId, currCityId, currDistrictId, currCountryId;

    private List<SimpleInfoBean> carTypeList, carLengthList;

    private DataCacheManager() {
    }

    public static synchronized DataCacheManager getInstance() {
        if (instance == null) {
            instance = new DataCacheManager();
        }
        return instance;
    }

    public List<RegionFilterBean> getRegions() {
        return provinces;
    }

    /**
     * 由6位行政区划码得出省、市、区, 如440106: 省440000 市440100 区440106
     */
    public void initRegionId(int adCode) {
        // Integer division truncates, so the province keeps the first two digits and the city the
        // first four. currCountryId is not changed here.
        currProvinceId = adCode / 10000 * 10000;
        currCityId = adCode / 100 * 100;
        currDistrictId = adCode;
    }

    // 车型车长保存在本地, 缓存时间由UserPerference记录

    public List<SimpleInfoBean> getCarTypeList() {
        // Loaded at most once: after the first load the field is reused, even when that load found
        // no key and returned an empty list.
        if (carTypeList == null) {
            carTypeList = load(KEY_CAR_TYPE);
        }
        return carTypeList;
    }

    public void setCarTypeList(List<SimpleInfoBean> list) {
        carTypeList = list;
        save(KEY_CAR_TYPE, list);
    }

    public List<SimpleInfoBean> getCarLengthList() {
        if (carLengthList == null) {
            carLengthList = load(KEY_CAR_LENGTH);
        }
        return carLengthList;
    }

    public void setCarLengthList(List<SimpleInfoBean> list) {
        carLengthList = list;
        save(KEY_CAR_LENGTH, list);
    }

    /**
     * Opened from App.instance each time, so it works without an Activity but needs the
     * application object to exist.
     */
    private SharedPreferences prefs() {
        return App.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private List<SimpleInfoBean> load(String key) {
        // A missing key gives null here, and an empty list is returned instead, so the getters do
        // not return null for a first run.
        String json = prefs().getString(key, null);
        if (json == null) {
            return new ArrayList<SimpleInfoBean>();
        }
        return GsonTools.fromJson(json, new TypeToken<ArrayList<SimpleInfoBean>>() {
        }.getType());
    }

    private void save(String key, List<SimpleInfoBean> list) {
        // apply() writes in the background; the setters have already stored the list in the field,
        // so reads right after a set do not wait for the disk.
        prefs().edit().putString(key, GsonTools.toJson(list)).apply();
    }
}
