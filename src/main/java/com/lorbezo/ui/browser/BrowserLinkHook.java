package com.lorbezo.ui.browser;

/**
 * 
 * 关联连接Hook
 *
 */
public interface BrowserLinkHook {
	/**
	 * 跟踪Hook
	 * @param location URL位置
	 * @return 是否处理完毕
	 */
	public boolean followLink(String location);
}
