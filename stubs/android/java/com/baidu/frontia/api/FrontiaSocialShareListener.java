/*
 * Stand-in for the Baidu Frontia SDK share listener: how a share ended.
 */
package com.baidu.frontia.api;

public interface FrontiaSocialShareListener {
	void onSuccess();

	void onFailure(int errorCode, String errMessage);

	void onCancel();
}
