/*
 * Stand-in for the Baidu Frontia SDK authorization class: only its MediaType, the share platforms ShareActivity
 * names.
 */
package com.baidu.frontia.api;

public class FrontiaAuthorization {

	public enum MediaType {
		WEIXIN("weixin"), WEIXIN_FRIEND("weixin_friend"), WEIXIN_TIMELINE("weixin_timeline"),
		QZONE("qzone"), QQFRIEND("qqfriend"), SINAWEIBO("sinaweibo");

		private final String name;

		MediaType(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
