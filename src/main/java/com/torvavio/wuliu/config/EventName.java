/*
 * String keys for login-change and user-state-change events.
 */
package com.torvavio.wuliu.config;

public interface EventName {

	/** 登录或登出事件 **/
	public static final String Login = "LoginChanged";
	/** 是否是认证用户*/
	public static final String ChangeUserState = "ChangeUserState";
	
	
}
