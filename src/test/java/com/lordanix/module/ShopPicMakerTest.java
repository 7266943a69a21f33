/*
 * Tests ShopPicMaker's batch run, its single-picture resize and crop, and MainEntry's handling of
 * a failed start. All pictures are written into a JUnit temporary folder. configure writes the
 * source path, target path, resize parameters and redo flag into the shared Config singleton.
 * Every test that runs a batch must call configure first, because the batch reads its settings
 * from there.
 */
package com.lordanix.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordanix.MainEntry;
import com.lordanix.sys.Config;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShopPicMakerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a blank picture whose format comes from the name's last three letters (jpg, png or
	 * gif) and creates folders such as src/sub on the way.
	 */
	private File picture(String name, int w, int h, int type) throws IOException {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, type), name.substring(name.length() - 3), f);
		return f;
	}

	/**
	 * Outputs keep their source names, such as b.png, so the real format is checked through the
	 * reader's format name.
	 */
	private static BufferedImage jpeg(File f) throws IOException {
		assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(f)).next().getFormatName());
		return ImageIO.read(f);
	}

	private static void assertSize(int w, int h, BufferedImage img) {
		// Comparing the sizes as one WxH string makes a failure show both dimensions.
		assertEquals(w + "x" + h, img.getWidth() + "x" + img.getHeight());
	}

	private void configure(String params, boolean redo) {
		// The trailing slash matters because the paths below are built by appending folder names.
		String root = tmp.getRoot().getPath() + "/";
		Config.getInstance().setProperty("SHOP.PIC.SOURCE.PATH", root + "src/");
		Config.getInstance().setProperty("SHOP.PIC.TARGET.PATH", root + "out/");
		Config.getInstance().setProperty("PIC.RESIZE.PARAMS", params);
		Config.getInstance().setProperty("PIC.RESIZE.ISREDO", redo);
	}

	@Test
	public void batchResizeMirrorsFoldersAndKeepsExistingTargets() throws IOException {
		configure("100x100:80'150:80", false);
		picture("src/a.jpg", 400, 300, BufferedImage.TYPE_INT_RGB);
		ShopPicMaker.batchResize();
		// With the sizes and qualities given in unequal counts, the batch writes nothing, so the
		// out folder is never created.
		assertFalse("unequal counts write nothing", new File(tmp.getRoot(), "out").exists());

		configure("100x100:80", false);
		picture("src/sub/b.png", 300, 600, BufferedImage.TYPE_INT_ARGB);
		picture("src/sub/c.gif", 50, 50, BufferedImage.TYPE_BYTE_INDEXED);
		new File(tmp.getRoot(), "src/notes.txt").createNewFile();
		ShopPicMaker.batchResize();
		// The 400x300 picture scales by 0.25 to 100x75, the 300x600 picture scales by 1/6 to
		// 50x100, and the 50x50 picture is enlarged to 100x100.
		assertSize(100, 75, jpeg(new File(tmp.getRoot(), "out/a.jpg")));
		assertSize(50, 100, jpeg(new File(tmp.getRoot(), "out/sub/b.png")));
		assertSize(100, 100, jpeg(new File(tmp.getRoot(), "out/sub/c.gif")));

		picture("src/a.jpg", 200, 400, BufferedImage.TYPE_INT_RGB);
		ShopPicMaker.batchResize();
		// The source is now 200x400, but with redo off the existing target is left at 100x75.
		assertSize(100, 75, jpeg(new File(tmp.getRoot(), "out/a.jpg")));
		configure("100x100:80", true);
		ShopPicMaker.batchResize();
		// With redo on, the target is rewritten from the new source: 200x400 scaled by 0.25 gives
		// 50x100.
		assertSize(50, 100, jpeg(new File(tmp.getRoot(), "out/a.jpg")));
	}

	@Test
	public void aFailedStartIsLoggedWithItsTraceAndRethrown() throws Exception {
		// The value 100x100 has no quality part, which makes the start throw
		// ArrayIndexOutOfBoundsException. The test expects that exception to be logged at ERROR
		// with its class name and then rethrown.
		configure("100x100", false);
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(MainEntry.class).addAppender(appender);
		try {
			MainEntry.main(new String[0]);
			fail("a run without a quality must fail");
		} catch (ArrayIndexOutOfBoundsException e) {
			assertTrue(log.toString().contains("ERROR - "));
			assertTrue(log.toString().contains(ArrayIndexOutOfBoundsException.class.getName()));
		} finally {
			Logger.getLogger(MainEntry.class).removeAppender(appender);
		}
	}

	@Test
	public void resizeFitsOnePicture() throws IOException {
		File src = picture("a.png", 400, 300, BufferedImage.TYPE_INT_RGB);
		File dest = new File(tmp.getRoot(), "a.jpg");
		// 400x300 into 200x200 gives a scale of 0.5, so the output is 200x150.
		ShopPicMaker.resize(src.getPath(), dest.getPath(), 200, 200, 90);
		assertSize(200, 150, jpeg(dest));
	}

	@Test
	public void resizeCropsFromXYToTheEdges() throws IOException {
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 400; x++) {
			for (int y = 0; y < 300; y++) {
				// Columns with x < 100 and rows with y < 50 are red, and the rest is blue.
				img.setRGB(x, y, x < 100 || y < 50 ? Color.RED.getRGB() : Color.BLUE.getRGB());
			}
		}
		File src = new File(tmp.getRoot(), "a.png");
		ImageIO.write(img, "png", src);
		File dest = new File(tmp.getRoot(), "a.jpg");
		// -1 for width and height means the crop runs from (100,50) to the edges, giving 300x250.
		// Fitting that into 60x60 uses min(0.2, 0.24) = 0.2, so the output is 60x50.
		ShopPicMaker.resize(src, dest.getPath(), 100, 50, -1, -1, 60, 60, 95);
		BufferedImage out = jpeg(dest);
		assertSize(60, 50, out);
		Color corner = new Color(out.getRGB(0, 0));
		// A red value below 64 leaves room for JPEG and bilinear blur, while a crop starting at
		// the origin would leave the corner fully red.
		assertEquals("no red left of x or above y", 0, corner.getRed() / 64);
	}
}
