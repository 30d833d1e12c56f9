/*
 * Callback pair for HttpKit: success gets the parsed PathMap, fail an HttpError.
 */
package com.ralterex.run.net;

import com.ralterex.run.util.PathMap;

/**
 * 回调接口
 * 当前请求的回调函数
 */
public interface HttpPathMapResp {
	public void success(PathMap result);
	public void fail(HttpError error);
}
