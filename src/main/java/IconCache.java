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

	public static Image listIcon1;
	public static Image listIcon2;
	public static Image listIcon3;
	public static Image listIcon4;
	public static Image groupOpenIcon;  // Expanded group node
	public static Image groupClosedIcon;// Collapsed group node

	public static Image statusIcon4;
	public static Image statusIcon5;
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
		iconsByStatus = null;
		iconsByStatus = new Hashtable();
		// One failing resource stops all later icons from loading and leaves them as they were
		// before; earlier ones stay set.
		try {
			Image icon14;
			Image icon16;

			icon16 = Image.createImage("/icons/online0.png");
			// The 14 and 12 passed in are the assumed source sizes, not read from the image; a
			// source of another size scales by the wrong ratio.
			icon14 = resizeIcon(icon16, 14, 14, iconScale, true);
			iconsByStatus.put("NLN", icon14);

			icon16 = Image.createImage("/icons/online1.png");
			icon14 = resizeIcon(icon16, 14, 14, iconScale, true);
			iconsByStatus.put("BSY", icon14);
			iconsByStatus.put("PHN", icon14);  // PHN uses same icon as BSY

			icon16 = Image.createImage("/icons/online2.png");
			icon14 = resizeIcon(icon16, 14, 14, iconScale, true);
			iconsByStatus.put("FLN", icon14);
			iconsByStatus.put("HDN", icon14);  // HDN uses same icon as FLN

			icon16 = Image.createImage("/icons/online3.png");
			icon14 = resizeIcon(icon16, 14, 14, iconScale, true);
			iconsByStatus.put("AWY", icon14);
			iconsByStatus.put("IDL", icon14);   // IDL uses same as AWY
			iconsByStatus.put("BRB", icon14);   // BRB uses same as AWY
			iconsByStatus.put("LUN", icon14);   // LUN uses same as AWY

			icon16 = Image.createImage("/icons/online4.png");
			statusIcon4 = resizeIcon(icon16, 14, 14, iconScale, true);

			icon16 = Image.createImage("/icons/online5.png");
			statusIcon5 = resizeIcon(icon16, 14, 14, iconScale, true);

			icon16 = Image.createImage("/icons/g_open.png");
			groupOpenIcon = resizeIcon(icon16, 12, 12, iconScale, true);

			icon16 = Image.createImage("/icons/g_closed.png");
			groupClosedIcon = resizeIcon(icon16, 12, 12, iconScale, true);

			icon16 = Image.createImage("/icons/newmessage.png");
			newMessageIcon = resizeIcon(icon16, 14, 14, iconScale, true);

			icon16 = Image.createImage("/icons/session.png");
			sessionIcon = resizeIcon(icon16, 14, 14, iconScale, true);

			icon16 = Image.createImage("/icons/list1.png");
			listIcon1 = resizeIcon(icon16, 14, 14, iconScale, true);
			icon16 = Image.createImage("/icons/list2.png");
			listIcon2 = resizeIcon(icon16, 14, 14, iconScale, true);
			icon16 = Image.createImage("/icons/list3.png");
			listIcon3 = resizeIcon(icon16, 14, 14, iconScale, true);
			icon16 = Image.createImage("/icons/list4.png");
			listIcon4 = resizeIcon(icon16, 14, 14, iconScale, true);
		} catch (Exception ex) {}
		return;
	}

	/**
	 * Resizes an image using nearest-neighbor pixel sampling.
	 * <p>
	 * Scales the image from the original dimensions to the target size.
	 * Optionally makes opaque white pixels transparent.
	 *
	 * @param originalImage  the source image to resize
	 * @param orignalWidth   the source image width in pixels
	 * @param orignalHeight  the source image height in pixels
	 * @param mode           0 or less = no scaling, 1 = scale up 50%
	 * @param removeWhite    whether to replace opaque white pixels (0xFFFFFFFF) with transparent ones (0x00000000)
	 * @return the resized image, or null on error
	 */
	public static final Image resizeIcon(Image originalImage, int orignalWidth, int orignalHeight, int mode, boolean removeWhite) {
		int targetWidth = 0;
		int targetHeight = 0;

		// If no scaling is needed, return the original image unchanged
		if (mode <= 0) {
			// With no scaling the original is returned as is, so removeWhite is not applied.
			return originalImage;
		} else if (mode == 1) {
			// Scale up by 50%
			targetWidth = orignalWidth + orignalWidth / 2;
			targetHeight = orignalHeight + orignalHeight / 2;
		}

		Image sprite = null;
		try {
			// First: horizontal scaling via single-pixel column copies.
			// Each output column samples from the source using proportional position (x * origWidth / targetWidth).
			Graphics g = null;
			Image stretched = Image.createImage(targetWidth, orignalHeight);
			g = stretched.getGraphics();
			for (int x = 0; x < targetWidth; x++) {
				g.setClip(x, 0, 1, orignalHeight);
				// The clip shows one column; offsetting the image by x - x*w/tw places source
				// column x*w/tw under it. With w=14 and tw=21, output column 3 shows source column
				// 2.
				g.drawImage(originalImage, x - x * orignalWidth / targetWidth, 0, 20);
			}

			// Second: vertical scaling via single-pixel row copies from the horizontally-scaled image.
			// Same nearest-neighbor approach as horizontal pass.
			g = null;
			sprite = Image.createImage(targetWidth, targetHeight);
			g = sprite.getGraphics();
			for (int y = 0; y < targetHeight; y++) {
				// The same one-row clip trick as above, sampling from the image stretched
				// horizontally.
				g.setClip(0, y, targetWidth, 1);
				g.drawImage(stretched, 0, y - y * orignalHeight / targetHeight, 20);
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
