package net.daum.mobilead;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.daum.mobilead.protocol.AdCommon;

/** Ad documents and images as the ad server sends them. */
public final class TestAds {

	/** The stand-in ad server's address, and the path that AdRefreshTask asks. */
	public static final String SERVER = AdCommon.get("protocol") + AdCommon.get("host");
	public static final String AD_PATH = AdCommon.get("path");

	public static String dap(String collName, String adFields) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><DAP version=\"1\"><COLL name=\"" + collName
				+ "\"><AD>" + adFields + "</AD></COLL></DAP>";
	}

	public static byte[] png(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
