/*
 * Reads a properties file once into a static configuration and offers typed getters for picture
 * source and target paths, resize parameters and a redo flag, each falling back to a default when
 * its key is absent.
 */
package com.lordanix.sys;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Config {
	private static PropertiesConfiguration config;
	private static Logger logger = Logger.getLogger(Config.class);
	
	public static PropertiesConfiguration getInstance(){
		// Loads on first call. If loading fails, the error is logged and an empty configuration
		// is used, so every getter gives its default.
		if (Config.config == null) {
			// The new instance is discarded; its constructor only stores the loaded configuration
			// in the static field.
			new Config();
		}
		return Config.config;
	}
	
	// multi-valued settings are separated by single quotes
	public static String[] getSourcePath(){
		String path=Config.getInstance().getString("SHOP.PIC.SOURCE.PATH", "");
		// An absent or empty value gives null rather than an empty array, so callers must check
		// for null; a value such as "a'b" splits into two entries.
		if(StringUtils.isNotEmpty(path)){
			return path.split("'");
		}else{
			return null;
		}
	}
	
	public static String[] getPicResizeParams(){
		String path=Config.getInstance().getString("PIC.RESIZE.PARAMS", "");
		if(StringUtils.isNotEmpty(path)){
			return path.split("'");
		}else{
			return null;
		}
	}
	
	public static String[] getTargetPath(){
		String path=Config.getInstance().getString("SHOP.PIC.TARGET.PATH", "");
		if(StringUtils.isNotEmpty(path)){
			return path.split("'");
		}else{
			return null;
		}
	}
	
	public static boolean isReDo(){
		return Config.getInstance().getBoolean("PIC.RESIZE.ISREDO", false);
	}

	private final String CONFIG_FILE_PATH = "./config/sys.properties";

	public Config() {
		this.init();
	}

	private void init() {
		try {
			// The relative path is resolved against the process working directory.
			Config.config = new PropertiesConfiguration(new File(this.CONFIG_FILE_PATH));
			logger.info("配置文件加载成功！");
		} catch (ConfigurationException e) {
			logger.error("配置文件装载异常：",e);
			Config.config = new PropertiesConfiguration();
		}
	}

}
