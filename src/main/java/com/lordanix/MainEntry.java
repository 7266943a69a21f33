package com.lordanix;

import com.lordanix.module.ShopPicMaker;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * 厅店和渠道图片压缩工具
 */
public class MainEntry {
	private static Logger logger = Logger.getLogger(MainEntry.class);

	public static void main(String[] args) throws Exception {
		// Watches config/log4j.xml, so logging edits take effect while the tool is running.
		DOMConfigurator.configureAndWatch("config/log4j.xml");
		logger.info("日志配置加载完成");
		logger.info("-----开始压缩--------");
		try {
			// 自动扫描指定项目对应的图片文件夹
			ShopPicMaker.batchResize();
		} catch (Exception e) {
			// A failed run is logged with its stack trace and rethrown, so the process ends in error.
			logger.error(e.getMessage(), e);
			throw e;
		}
		logger.info("-----压缩结束--------");
	}
}
