/*
 * Persisted user settings: the logged-in user, stamps for the car length and car type caches, a
 * call id and a lead-page flag. Login state, token and role are all derived from userBean, with
 * null meaning logged out. logOut and updateCacheTime call commit themselves.
 */
package com.torvavio.wuliu.config;

import com.torvavio.wuliu.bean.UserBean;
import com.torvavio.wuliu.tools.DataCacheManager;
import com.torvavio.wuliu.tools.Tools;

import net.duohuo.dhroid.util.Perference;

public class UserPerference extends Perference {
	/**
	 * 86,400,000 ms; the l suffix makes the product a long.
	 */
	public static final long CACHE_DELAY = 1000l * 60 * 60 * 24; //24小时

	public UserBean userBean;
	public long cacheLengthTime;
	public long cacheTypeTime;
	public String callId;

	public boolean isShowLeadPage = true;//是否显示引导页

	public boolean isLogin(){
		return userBean != null;
	}
	
	public String getToken(){
		return userBean == null ? null : userBean.token;
	}
	
	public void logOut(){
		userBean = null;
		this.commit();
	}

	/** 获取用户类型  */
	public int getCurrentRole(){
		return userBean == null ? 0 : userBean.userType;
	}

	public UserBean getUserBean() {
		return userBean;
	}

	/**
	 * Unlike logOut, this does not call commit.
	 */
	public void setUserBean(UserBean userBean) {
		this.userBean = userBean;
	}

	/** 判断缓存是否过期(boolean isLength) */
	public boolean isCacheNeedUpdate(boolean isLength) {
		DataCacheManager manager = DataCacheManager.getInstance();
		if(isLength){
			// The stamps start at 0, so the first check is always stale. An empty cached list also
			// forces an update, even within the day.
			return (System.currentTimeMillis() - cacheLengthTime) > CACHE_DELAY || Tools.isEmpty(manager.getCarLengthList());
		}else{
			return (System.currentTimeMillis() - cacheTypeTime) > CACHE_DELAY || Tools.isEmpty(manager.getCarTypeList());
		}

	}

	/** 更新缓存时间(boolean isLength) */
	public void updateCacheTime(boolean isLength) {
		if(isLength) {
			this.cacheLengthTime = System.currentTimeMillis();
		} else {
			this.cacheTypeTime = System.currentTimeMillis();
		}
		this.commit();
	}
}
