import com.splitmedia.toolkit.CStreamEngine;
import com.splitmedia.toolkit.util.NativeApi;
import com.splitmedia.toolkit.util.NativeApi.Window;

import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * Base of the starters: the windows, desktop and icons read from the system, the event hook to
 * the host, and the stream calls handed on to the toolkit's stream engine.
 */
public class CToolkitStarter {
	private CStreamEngine engine;

	/**
	 * Each call replaces any earlier engine with a fresh one.
	 */
	public void init() {
		engine = new CStreamEngine();
	}

	public void initialize() {
		engine = new CStreamEngine();
	}

	/**
	 * @return the top-level windows, topmost first
	 */
	public Window[] get_windowarray() {
		return NativeApi.getNativeApi().get_Windows();
	}

	/**
	 * @return the visible top-level windows, topmost first
	 */
	public Window[] get_visiblewindowarray() {
		Window[] wnds = get_windowarray();
		ArrayList<Window> visible = new ArrayList<Window>();
		// Filtering in place keeps the topmost-first order.
		for (int i = 0; i < wnds.length; i++) {
			if (wnds[i].visible) {
				visible.add(wnds[i]);
			}
		}
		return visible.toArray(new Window[0]);
	}

	/**
	 * @return the union of the screens' bounds as "x,y,width,height"
	 */
	public String get_desktoprect() {
		GraphicsDevice[] screens = GraphicsEnvironment
				.getLocalGraphicsEnvironment().getScreenDevices();
		// Bounds are in virtual-screen coordinates, so a screen left of or above the primary gives
		// a negative x or y. This assumes at least one screen device.
		Rectangle desktop = screens[0].getDefaultConfiguration().getBounds();
		for (int i = 1; i < screens.length; i++) {
			// The union is the bounding box, so gaps between screens are counted. For example,
			// 0,0,1920,1080 and 1920,0,1280,1024 give "0,0,3200,1080".
			desktop = desktop.union(screens[i].getDefaultConfiguration()
					.getBounds());
		}
		return desktop.x + "," + desktop.y + "," + desktop.width + ","
				+ desktop.height;
	}

	/**
	 * @param pimage
	 *            the program's path
	 * @return the system's icon for that file as a base64 PNG, or "" without one
	 */
	public String get_applicationicon(String pimage) {
		Icon icon = FileSystemView.getFileSystemView().getSystemIcon(
				new File(pimage));
		if (icon == null) {
			return "";
		}
		// ARGB keeps the icon's transparency in the PNG.
		BufferedImage img = new BufferedImage(icon.getIconWidth(),
				icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", png);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	/**
	 * The event hook to the host; the host's wrapper overrides it.
	 */
	public void VHEvent(String oprt, String code, String desc) {
	}

	/**
	 * The stream calls need init or initialize to have run first; until then the engine is null.
	 */
	public void start_streaming(String num, String param) {
		engine.start_streaming(num, param);
	}

	public void stop_streaming(String id) {
		engine.stop_streaming(id);
	}

	public void update_postproc_video(String num, String param) {
		engine.update_postproc_video(num, param);
	}

	public void capture_setRemoteControl(String id, String type) {
		engine.capture_setRemoteControl(id, type);
	}
}
