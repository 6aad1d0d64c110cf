/*
 * Robolectric tests of MainActivity's asset lookups and JPEG texture extraction on the test
 * assets. The first test maps the data folder (three entries) and the dyn folder (two) and checks
 * mask matching, existence and size. The second extracts packed JPEGs and compares the written TGA
 * byte by byte with the decoded pixels.
 */
package fr.ralvatec.newage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.ralvatec.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AssetTest {
	/**
	 * Sorts in place and returns the same array, so the comparison doesn't depend on the order in
	 * which matches are returned.
	 */
	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}

	@Test
	public void assetsMappedFromAFilesMapOrDynamicallyAreFoundByMask() {
		MainActivity main = new Device().main;
		assertEquals(3, main.mapAssetFiles("data", true));
		assertArrayEquals(new String[] { "x.mesh", "y.material", "z.png" }, sorted(main.findAssetsMatching("data", "*")));
		assertArrayEquals(new String[] { "z.png" }, main.findAssetsMatching("data", "*.png"));
		assertEquals(0, main.findAssetsMatching("data", "*.xyz").length);
		assertTrue(main.assetFileExists("data", "y.material"));
		assertFalse(main.assetFileExists("data", "q.material"));
		// An unmapped folder finds nothing, even for a name that exists in another folder.
		assertFalse(main.assetFileExists("never", "y.material"));
		assertEquals(2, main.mapAssetFiles("dyn", true));
		assertArrayEquals(new String[] { "two.mesh" }, main.findAssetsMatching("dyn", "*.mesh"));
		assertEquals(209, main.getAssetSize("dyn/one.png"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void jpegPackedTexturesBecomeTgaOrPng() throws Exception {
		MainActivity main = new Device().main;
		assertTrue(main.extractAssetJPEG("tex/stone.tga.jpg", true));
		Bitmap jpeg = BitmapFactory.decodeStream(main.getAssets().open("tex/stone.tga.jpg"));
		byte[] tga = Files.readAllBytes(new File(main.getExternalFilesDir(null), "tex/stone.tga").toPath());
		// An 18-byte TGA header plus 3 bytes per pixel for a 16 by 8 image: 18 + 384 = 402 bytes.
		assertEquals(18 + 16 * 8 * 3, tga.length);
		// TGA header bytes 12 and 14 hold the low bytes of the width and height.
		assertEquals(16, tga[12]);
		assertEquals(8, tga[14]);
		ByteBuffer rgba = ByteBuffer.allocate(16 * 8 * 4); // R, G, B, A on a device; the host's Skia may differ
		jpeg.copyPixelsToBuffer(rgba);
		// TGA stores each pixel as B, G, R, so TGA channel c matches RGBA byte 2 - c; for example,
		// c = 0 reads blue at offset 2.
		for (int i = 0; i < 16 * 8; i++)
			for (int c = 0; c < 3; c++)
				assertEquals(rgba.get(4 * i + 2 - c), tga[18 + 3 * i + c]);
		assertTrue(main.extractAssetJPEG("tex/stone.png.jpg", true));
		assertEquals(16, BitmapFactory.decodeFile(main.getExternalFilesDir(null) + "/tex/stone.png").getWidth());
		// There is no .bmp output, so this extraction fails.
		assertFalse(main.extractAssetJPEG("tex/stone.bmp.jpg", true));
	}
}
