import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cache and loader for contact status and list icons.
 * <p>
 * Loads all icon images from the application JAR, optionally scaling
 * them up by 50%. Status icons are stored in a hashtable keyed by
 * the status code string.
 */
public final class IconCache {

	// -- Status icons keyed by status code --
	public static Hashtable iconsByStatus;

	public static Image connectIcon;
	public static Image accountIcon;
	public static Image configIcon;
	public static Image registerIcon;
	public static Image groupOpenIcon;  // Expanded group node
	public static Image groupClosedIcon;// Collapsed group node

	public static Image blockedIcon;
	public static Image blockedOfflineIcon;
	public static Image newMessageIcon;
	public static Image sessionIcon;

	/** Icon scaling mode (0 or less = no scaling, 1 = scale up by 50%). */
	public static int iconScale = -1;

	/**
	 * Loads all icons from the application JAR.
	 * <p>
	 * Icons are scaled depending on the current {@link #iconScale} value.
	 * Errors during loading are silently swallowed to prevent startup failure.
	 */
	public final void loadIcons() {
		// The table is replaced, not cleared, so a reload drops every old entry.
		iconsByStatus = new Hashtable();
		// One failing resource stops all later icons from loading and leaves them as they were
		// before; earlier ones stay set.
		try {
			Image scaled;
			Image source;

			source = Image.createImage("/icons/online0.png");
			// The 14 and 12 passed in are the assumed source sizes, not read from the image; a
			// source of another size scales by the wrong ratio.
			scaled = resizeIcon(source, 14, 14, iconScale, true);
			iconsByStatus.put("NLN", scaled);

			source = Image.createImage("/icons/online1.png");
			scaled = resizeIcon(source, 14, 14, iconScale, true);
			iconsByStatus.put("BSY", scaled);
			iconsByStatus.put("PHN", scaled);  // PHN uses same icon as BSY

			source = Image.createImage("/icons/online2.png");
			scaled = resizeIcon(source, 14, 14, iconScale, true);
			iconsByStatus.put("FLN", scaled);
			iconsByStatus.put("HDN", scaled);  // HDN uses same icon as FLN

			source = Image.createImage("/icons/online3.png");
			scaled = resizeIcon(source, 14, 14, iconScale, true);
			iconsByStatus.put("AWY", scaled);
			iconsByStatus.put("IDL", scaled);   // IDL uses same as AWY
			iconsByStatus.put("BRB", scaled);   // BRB uses same as AWY
			iconsByStatus.put("LUN", scaled);   // LUN uses same as AWY

			source = Image.createImage("/icons/online4.png");
			blockedIcon = resizeIcon(source, 14, 14, iconScale, true);

			source = Image.createImage("/icons/online5.png");
			blockedOfflineIcon = resizeIcon(source, 14, 14, iconScale, true);

			source = Image.createImage("/icons/g_open.png");
			groupOpenIcon = resizeIcon(source, 12, 12, iconScale, true);

			source = Image.createImage("/icons/g_closed.png");
			groupClosedIcon = resizeIcon(source, 12, 12, iconScale, true);

			source = Image.createImage("/icons/newmessage.png");
			newMessageIcon = resizeIcon(source, 14, 14, iconScale, true);

			source = Image.createImage("/icons/session.png");
			sessionIcon = resizeIcon(source, 14, 14, iconScale, true);

			source = Image.createImage("/icons/list1.png");
			connectIcon = resizeIcon(source, 14, 14, iconScale, true);
			source = Image.createImage("/icons/list2.png");
			accountIcon = resizeIcon(source, 14, 14, iconScale, true);
			source = Image.createImage("/icons/list3.png");
			configIcon = resizeIcon(source, 14, 14, iconScale, true);
			source = Image.createImage("/icons/list4.png");
			registerIcon = resizeIcon(source, 14, 14, iconScale, true);
		} catch (Exception ex) {}
	}

	/**
	 * Resizes an image using nearest-neighbor pixel sampling.
	 * <p>
	 * Scales the image from the original dimensions to the target size.
	 * Optionally makes opaque white pixels transparent.
	 *
	 * @param originalImage  the source image to resize
	 * @param originalWidth   the source image width in pixels
	 * @param originalHeight  the source image height in pixels
	 * @param scale          0 or less = no scaling, 1 = scale up 50%
	 * @param removeWhite    whether to replace opaque white pixels (0xFFFFFFFF) with transparent ones (0x00000000)
	 * @return the resized image, or null on error
	 */
	public static final Image resizeIcon(Image originalImage, int originalWidth, int originalHeight, int scale, boolean removeWhite) {
		int targetWidth = 0;
		int targetHeight = 0;

		// If no scaling is needed, return the original image unchanged
		if (scale <= 0) {
			// With no scaling the original is returned as is, so removeWhite is not applied.
			return originalImage;
		} else if (scale == 1) {
			// Scale up by 50%
			targetWidth = originalWidth + originalWidth / 2;
			targetHeight = originalHeight + originalHeight / 2;
		}

		Image sprite = null;
		try {
			// First: horizontal scaling via single-pixel column copies.
			// Each output column samples from the source using proportional position (x * origWidth / targetWidth).
			Image stretched = Image.createImage(targetWidth, originalHeight);
			Graphics g = stretched.getGraphics();
			for (int x = 0; x < targetWidth; x++) {
				g.setClip(x, 0, 1, originalHeight);
				// The clip shows one column; offsetting the image by x - x*w/tw places source
				// column x*w/tw under it. With w=14 and tw=21, output column 3 shows source column
				// 2.
				g.drawImage(originalImage, x - x * originalWidth / targetWidth, 0, Graphics.TOP | Graphics.LEFT);
			}

			// Second: vertical scaling via single-pixel row copies from the horizontally-scaled image.
			// Same nearest-neighbor approach as horizontal pass.
			sprite = Image.createImage(targetWidth, targetHeight);
			g = sprite.getGraphics();
			for (int y = 0; y < targetHeight; y++) {
				// The same one-row clip trick as above, sampling from the image stretched
				// horizontally.
				g.setClip(0, y, targetWidth, 1);
				g.drawImage(stretched, 0, y - y * originalHeight / targetHeight, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Throwable ex) {
			return null;
		}

		// Convert opaque white pixels to transparent if requested
		if (removeWhite) {
			int[] pixels = new int[targetWidth * targetHeight];

			// Reads back the drawn pixels as ARGB, scanlength equal to the width.
			sprite.getRGB(pixels, 0, targetWidth, 0, 0, targetWidth, targetHeight);

			for (int i = 0; i < pixels.length; i++) {
				// -1 is 0xFFFFFFFF, opaque white; it becomes fully transparent.
				if (pixels[i] == -1)
					pixels[i] = 0;
			}

			// The alpha flag is set so the transparent pixels written above are kept.
			sprite = Image.createRGBImage(pixels, targetWidth, targetHeight, true);
		}

		return sprite;
	}
}
