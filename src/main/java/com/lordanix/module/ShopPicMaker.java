/*
 * Compresses images for each configured pair of source and target folders. The public batchResize
 * pairs entry i of Config's source paths, target paths and size parameters, then walks that source
 * folder: files go to resize, and subfolders go to the private recursive batchResize, which
 * mirrors the folder tree under the target. Each image is cropped (by default to the whole
 * picture), scaled to fit the target box keeping its aspect ratio, and saved as JPEG at the given
 * quality. Existing targets are skipped unless Config.isReDo() is set.
 */
package com.lordanix.module;

import com.lordanix.sys.Config;
import com.lordanix.util2.image.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ShopPicMaker {
	// 图片类型后缀名
	private static final List<String> EXT_NAME_IMG = new ArrayList<String>();

	static {
		// init ext name
		EXT_NAME_IMG.add("jpg");
		EXT_NAME_IMG.add("gif");
	}

	private static Logger logger = Logger.getLogger(ShopPicMaker.class);

	/**
	 * 批量压缩厅店图片
	 */
	public static void batchResize() {
		// get path info from local config
		String[] sourcePath = Config.getSourcePath();
		String[] targetPath = Config.getTargetPath();
		String[] picParam = Config.getPicResizeParams();
		// The three config arrays are matched by index, so differing lengths stop the whole run
		// before any file is touched.
		if (sourcePath == null || targetPath == null || sourcePath.length != targetPath.length
				|| picParam.length != sourcePath.length) {
			logger.info("参数配置不完整。");
			return;
		}

		// 逐个处理配置的源目录
		for (int i = 0; i < sourcePath.length; i++) {
			String sPath = sourcePath[i];
			String tPath = targetPath[i];
			// 100x100:80
			String picp = picParam[i];
			// A parameter such as "200x150:85" gives width 200, height 150 and quality 85;
			// "200:85" has no 'x', so ratio has one entry and the height falls back to the width,
			// 200.
			String[] params = picp.split(":");
			String[] ratio = params[0].split("x");
			String quality = params[1];
			File sDir = new File(sPath);
			File targetDir = new File(tPath);
			if (!targetDir.exists()) {
				targetDir.mkdirs();
			}

			if (sDir.exists()) {
				// Paths are joined by plain concatenation, so configured folders must end with a
				// file separator for fname to land inside them.
				for (String fname : sDir.list()) {
					// 取得原图片文件夹下取每个图片或者子文件夹，如果是文件，开始压缩
					File file = new File(sPath + fname);
					if (file.isFile()) {
						// 如果目标文件已经存在，并且未设置为强制重做，不再操作
						if (!Config.isReDo() && new File(tPath + fname).exists()) {
							continue;
						}
						logger.info(String.format("压缩图片:%s 参数：%s ", sPath + fname, picp));
						resize(sPath + fname, tPath + fname, Integer.parseInt(ratio[0]),
								Integer.parseInt(ratio.length > 1 ? ratio[1] : ratio[0]), Integer.parseInt(quality));
					} else {
						// The separator is appended here so the recursive call can keep joining
						// child names directly.
						batchResize(sPath + fname + File.separator, tPath + fname + File.separator, picp);
					}
				}
			}
		}
	}

	/**
	 * 批量压缩文件夹下的图片,支持子文件夹递归查找
	 * 
	 * @param sourcePath
	 * @param targetPath
	 * @param picp
	 */
	private static void batchResize(String sourcePath, String targetPath, String picp) {

		// The same parameter string is passed down unchanged and parsed again at each folder
		// level.
		String[] params = picp.split(":");
		String[] ratio = params[0].split("x");
		String quality = params[1];

		// 自动创建不存在的目标文件夹
		File targetDir = new File(targetPath);
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}

		File sDir = new File(sourcePath);

		for (String fname : sDir.list()) {
			// 取得原图片文件夹下取每个图片或者子文件夹，如果是文件，开始压缩
			File file = new File(sourcePath + fname);
			if (file.isFile()) {
				// 如果目标文件已经存在，并且未设置为强制重做，不再操作
				if (!Config.isReDo() && new File(targetPath + fname).exists()) {
					continue;
				}
				logger.info(String.format("压缩图片:%s 参数：%s ", sourcePath + fname, picp));
				resize(sourcePath + fname, targetPath + fname, Integer.parseInt(ratio[0]),
						Integer.parseInt(ratio.length > 1 ? ratio[1] : ratio[0]), Integer.parseInt(quality));
			} else {
				batchResize(sourcePath + fname + File.separator, targetPath + fname + File.separator, picp);
			}
		}
	}

	/**
	 * 按比例压缩图片 <br />
	 * 100x100:98 (targetWidth x targetHeight:quality)
	 */
	public static void resize(String imageSrc, String saveSrc, int newWidth, int newHeight, int quality) {
		// 原图文件，参数为图片路径，比如：D:/test.jpg
		File file = new File(imageSrc);
		// 对原图进行压缩、裁剪，newWidth、newHeight 是压缩后的图片宽高
		resize(file, saveSrc, -1, -1, -1, -1, newWidth, newHeight, quality);
	}

	/**
	 * 图片压缩、裁剪
	 * 
	 * @param x
	 *            裁剪起始x
	 * @param y
	 *            裁剪起始y
	 * @param width
	 *            裁剪宽 <= 0 : 一直到图片右边
	 * @param height
	 *            裁剪高<= 0：一直到图片底部；
	 * @param newWidth
	 *            图片最好宽
	 * @param newHeight
	 *            图片最好高
	 */
	public static void resize(File imageSrcFile, String saveSrc, int x, int y, int width, int height,
			int newWidth, int newHeight, int quality) {
		try {

			BufferedImage uploadImg = ImageUtils.openImage(imageSrcFile);
			// 初始化裁剪数据
			x = x < 0 ? 0 : x;
			y = y < 0 ? 0 : y;
			// With the -1 defaults from the path overload, the crop starts at 0,0 and spans the
			// whole image, so an 800x600 picture stays 800x600 before scaling.
			width = width <= 0 ? uploadImg.getWidth() - x : width;
			height = height <= 0 ? uploadImg.getHeight() - y : height;

			BufferedImage newImg = ImageUtils.crop(uploadImg, x, y, width, height);
			newImg = ImageUtils.resize(newImg, newWidth, newHeight,
					ImageUtils.FitType.KEEP_ASPECT_RATIO_AND_KEEP_FULL_IMGAGE);
			ImageUtils.saveImageAsJPEG(newImg, new File(saveSrc), quality);


		} catch (Exception e) {
			// A failure on one file, such as an unreadable image, is logged without its stack
			// trace and the batch continues with the next entry.
			logger.error(imageSrcFile.getPath() + "压缩失败。");
		}
	}
}
