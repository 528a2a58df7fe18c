/*
 * Runs desktop sharing for a streaming starter. parseParam reads the parameter string to choose
 * screen, application, window or name mode. Background threads then poll native window lists, with
 * a 20 ms sleep between passes, to place small always-on-top toolbar dialogs over shared windows
 * and to feed the capture filter its region and filter string. Toolbars and their popup menus are
 * built from XML configurations loaded by init or initialize, so one of those must run before any
 * sharing starts. The controls live in scrCtrl and activeCtrl, which the polling threads, the
 * capture callback SelectedWindows and the synchronized control methods all read and change.
 * Clicks, hovers and menu choices on the toolbars come back through the listener methods and are
 * passed to VHEvent with the window id.
 */
import com.splitmedia.toolkit.filters.CPostprocVideoWindowCapture;
import com.splitmedia.toolkit.filters.CPostprocVideoWindowCapture.ICallback;
import com.splitmedia.toolkit.filters.CPostprocVideoWindowCapture.WindowExt;
import com.splitmedia.toolkit.util.NativeApi;
import com.splitmedia.toolkit.util.NativeApi.Window;
import com.splitmedia.toolkit.util.NativeApi.Window.WindowState;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Listens to toolbar labels as MouseListener and to popup items as ActionListener, and is passed
 * as the callback when filter is constructed below.
 */
public class CToolkitSWStarter extends CToolkitStarter implements
		MouseListener, ActionListener, ICallback {
	private static final long serialVersionUID = 1L;

	/**
	 * Share modes stored in shareMode. parseParam picks one, and createPopupMenu and the share and
	 * stop methods branch on it. MODE_APP and MODE_WINDOW share the "window" menu items.
	 */
	public static final int MODE_SCREEN = 0;
	public static final int MODE_APP = 1;
	public static final int MODE_WINDOW = 2;
	public static final int MODE_NAME = 3;
	/**
	 * Both flags are only stored and returned by their accessors; nothing else in this class reads
	 * them.
	 */
	private boolean toolbarEnabled = true;
	private boolean activeEnabled = false;

	private String rtmpServer;
	private String sharePageUrl;
	private String streamName;
	private String streamSettings;

	/**
	 * Loop condition of the sharing thread. stopShare clears it; the thread then leaves its loop,
	 * hides every toolbar still in scrCtrl and exits.
	 */
	private volatile boolean isStreaming;
	/**
	 * Set only by capture_setRemoteControl; stopRemoteControl acts only while it is true.
	 */
	private boolean isRemoting = false;
	/**
	 * Loop condition of the foreground-tracking thread started by startActiveDetect.
	 */
	private volatile boolean isactive;
	/**
	 * While false, the sharing thread skips positioning toolbars and calling the filter.
	 * parseParam and update_postproc_video set it from the on/off field of the first parameter
	 * piece.
	 */
	private volatile boolean show = true;

	private int shareMode;
	/**
	 * Filter string passed to filter.preprocess on every sharing pass. updateCapturedWindow and
	 * update_postproc_video strip a leading '&' before storing it here.
	 */
	private String vprocfilter;
	/**
	 * Name fragment of a window to ignore. While empty, no window is excluded by name and
	 * activateConsole does nothing.
	 */
	private String consoleName = "";
	/**
	 * Set by update_postproc_video when a new filter string arrives and cleared by SelectedWindows
	 * after it rebuilds the controls. This forces one rebuild even when the window count is
	 * unchanged.
	 */
	private boolean vprocChanged = false;

	/**
	 * Application image paths taken from pimg entries; updateCapturedWindow writes them back as
	 * pimg pieces.
	 */
	private ArrayList<String> appimglist = new ArrayList<String>();
	/**
	 * Window ids the user stopped sharing, written out as the wndhide piece. In application mode,
	 * the ones still visible get start toolbars in SelectedWindows.
	 */
	private ArrayList<Long> apphidelist = new ArrayList<Long>();
	/**
	 * Only cleared, by setShareMode, within this class.
	 */
	private ArrayList<Long> appshowlist = new ArrayList<Long>();

	/**
	 * One control per shared window, or a single control for the screen in screen mode. The
	 * sharing thread and SelectedWindows replace the list object rather than editing it, so no
	 * long-lived reference to it should be kept.
	 */
	public ArrayList<ScreenShareControl> scrCtrl = new ArrayList<ScreenShareControl>();
	/**
	 * Start toolbar that follows the foreground window in window mode. The tracking thread creates
	 * it on demand and retargets it, keeping its dialog, when the foreground window changes.
	 */
	public ScreenShareControl activeCtrl;

	/**
	 * Rows parsed from the start and stop XML. Menu rows are {type, text, name, mode, enabled}.
	 * Component rows begin with {Panel, name, size}, followed by {type, name, pos, text, color,
	 * img, img2, img3} for each Label or SkinButton.
	 */
	public ArrayList<String[]> menuitemlist_start;
	public ArrayList<String[]> menuitemlist_stop;
	public ArrayList<String[]> componentlist_start;
	public ArrayList<String[]> componentlist_stop;

	public CPostprocVideoWindowCapture filter = new CPostprocVideoWindowCapture(
			this);

	/**
	 * Once setStartToolbarConfig and setStopToolbarConfig have run, these hold the XML text
	 * itself, not a path.
	 */
	private String startXML = "res/toolbar_start.xml";
	private String stopXML = "res/toolbar_stop.xml";

	/**
	 * Per-window state: which window (id, pid, last Window seen), its toolbar dialog and popup,
	 * and where isVisible last placed the toolbar. issharing marks a control the sharing thread
	 * keeps. showstart marks the start-toolbar controls that SelectedWindows adds for hidden
	 * application windows.
	 */
	private class ScreenShareControl {
		public int pid = 0; // process id
		public long id = 0; // window id
		public JDialog toolbar = null;
		public Rectangle bounds = null;
		public Window win = null;
		public JPopupMenu popup = null;
		public String screen = null; // the rect of the screen being shared
		public boolean issharing = false;
		public boolean showstart = false;
	}

	/**
	 * Both entry points load the start and stop configurations first, so the menu and component
	 * lists exist before any toolbar or popup is built. They then apply the system look and feel.
	 */
	@Override
	public void init() {
		setStartToolbarConfigPath("/res/toolbar_start.xml");
		setStopToolbarConfigPath("/res/toolbar_stop.xml");
		super.init();
		initUI();
	}

	@Override
	public void initialize() {
		setStartToolbarConfigPath("/res/toolbar_start.xml");
		setStopToolbarConfigPath("/res/toolbar_stop.xml");
		super.initialize();
		initUI();
	}

	/**
	 * Any failure to switch is printed, and the current look and feel stays in place.
	 */
	public void initUI() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the list of running applications, grouping windows that belong to
	 * the same application.
	 * 
	 * @return the string representation of the list of application
	 */
	public String getApplicationsList() {
		// Entries are "image,icon" pairs joined by "|JSC|". The native calls run inside
		// doPrivileged, so they use this code's own permissions rather than those of its callers.
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {
				Window[] viswnds = get_visiblewindowarray();
				ArrayList<String> imglist = new ArrayList<String>();
				for (int i = 0; i < viswnds.length; i++) {
					// Duplicates are dropped by comparing the whole string, so several windows of
					// one application give one entry. Windows whose name contains "Java Console"
					// give none.
					if (!viswnds[i].name.contains("Java Console")) {
						String app = viswnds[i].pimage + ","
								+ get_applicationicon(viswnds[i].pimage);
						if (!imglist.contains(app)) {
							imglist.add(app);
						}
					}
				}
				String applist = "";
				for (int i = 0; i < imglist.size(); i++) {
					if (applist.length() > 0) {
						applist += "|JSC|";
					}
					applist += imglist.get(i);
				}
				return applist;
			}
		});
	}

	/**
	 * Gets list of visible windows. Returns a formatted string with window data
	 * 
	 * @return the string representation of the list of windows
	 */
	public String getSortedWindowsList() {
		// Keeps visible windows whose name is not empty, "Start" or "Java Console", then orders
		// them by application. Image paths are listed in order of first appearance, and each
		// image's windows follow in their original order, so windows A(img1), B(img2), C(img1)
		// come out as A, C, B.
		Window[] wnds = get_windowarray();
		ArrayList<Window> unsortedlist = new ArrayList<Window>();
		ArrayList<Window> returnlist = new ArrayList<Window>();
		ArrayList<String> imglist = new ArrayList<String>();
		for (int i = 0; i < wnds.length; i++) {
			if (wnds[i].visible && !wnds[i].name.equals("")
					&& !wnds[i].name.equals("Start")
					&& !wnds[i].name.equals("Java Console")) {
				unsortedlist.add(wnds[i]);
				if (!imglist.contains(wnds[i].pimage)) {
					imglist.add(wnds[i].pimage);
				}
			}
		}

		for (int i = 0; i < imglist.size(); i++) {
			for (int j = 0; j < unsortedlist.size(); j++) {
				if (unsortedlist.get(j).pimage.equals(imglist.get(i))) {
					// The prefix is written into the Window object's own name field, giving for
					// example "Editor : notes".
					unsortedlist.get(j).name = getImageName(unsortedlist.get(j).pimage)
							+ " : " + unsortedlist.get(j).name;
					returnlist.add(unsortedlist.get(j));
				}
			}
		}
		String winlist = "";
		for (int i = 0; i < returnlist.size(); i++) {
			if (winlist.length() > 0) {
				winlist += "|JSC|";
			}
			// Each entry has ten comma-separated fields: id, pid, x, y, width, height, visible,
			// state, name and image path.
			winlist += returnlist.get(i).id + "," + returnlist.get(i).pid + ","
					+ returnlist.get(i).rect.x + ","
					+ returnlist.get(i).rect.y + ","
					+ returnlist.get(i).rect.width + ","
					+ returnlist.get(i).rect.height + ","
					+ returnlist.get(i).visible + ","
					+ returnlist.get(i).state + "," + returnlist.get(i).name
					+ "," + returnlist.get(i).pimage;
		}
		return winlist;
	}

	/**
	 * Gets the window image's real name
	 * 
	 * @param pimage
	 *            the window image path
	 * @return image name, without path and extension
	 */
	public String getImageName(String pimage) {
		String name = "";
		String osname = System.getProperty("os.name").toLowerCase();
		// The name is cut out between the last separator and the last ".exe" or ".app", or the
		// end of a path without that extension. On other systems an empty string is returned.
		if (osname.contains("win")) {
			// For C:\Tools\Editor.EXE on Windows, s points at the last backslash and e at ".EXE",
			// found through the lower-cased copy, which gives "Editor".
			int s = pimage.lastIndexOf("\\");
			int e = pimage.toLowerCase().lastIndexOf(".exe");
			name = pimage.substring(s + 1, e > s ? e : pimage.length());
		} else if (osname.contains("mac")) {
			int s = pimage.lastIndexOf("/");
			int e = pimage.toLowerCase().lastIndexOf(".app");
			name = pimage.substring(s + 1, e > s ? e : pimage.length());
		}
		return name;
	}

	/**
	 * Obtains the vproc parameter from current parameters
	 * 
	 * @param param
	 *            the current parameters
	 * @return the vproc parameter
	 */
	private String getVproc(String param) {
		// The regex "\\\\" splits on a single backslash. The first segment containing "vproc" is
		// kept, and everything after its first '&' is returned, so
		// "vproc:WindowCapture&pimg:a&mode:window" yields "pimg:a&mode:window". With no '&',
		// indexOf gives -1 and the whole segment comes back; with no vproc segment the result is
		// empty.
		String vproc = "";
		String[] parts = param.split("\\\\");
		for (String s : parts) {
			if (s.contains("vproc")) {
				int i = s.indexOf("&");
				vproc = s.substring(i + 1, s.length());
				break;
			}
		}
		return vproc;
	}

	/**
	 * Parses the given string and extracts the path of the application images
	 * to share
	 * 
	 * @param param
	 *            the streaming parameters
	 */
	private void parsePImages(String param) {
		// Each '&' piece of the vproc segment that contains "pimg" adds its second ':' field, so
		// "pimg:abc" adds "abc". Callers must set the share mode first, since setShareMode clears
		// this list.
		appimglist.clear();
		String[] parts = param.split("\\\\");
		for (String s : parts) {
			if (s.contains("vproc")) {
				String[] vprocparts = s.split("&");
				for (String ss : vprocparts) {
					if (ss.contains("pimg")) {
						appimglist.add(ss.split(":")[1]);
					}
				}
				break;
			}
		}
	}

	/**
	 * Parses the given string and extracts the rectangle of the screen to share
	 * 
	 * @param param
	 *            the streaming parameters
	 */
	private void parseScreenRect(final String param) {
		// Finds the vsrc segment, then its first piece containing "screen", then the first ':'
		// field with four comma-separated values, so "screen:0,0,1920,1080" gives "0,0,1920,1080".
		// Without such a field, the whole desktop rectangle is used.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				String rect = null;
				String[] parts = param.split("\\\\");
				for (String s : parts) {
					if (s.contains("vsrc")) {
						String[] vsrcparts = s.split("&");
						for (String ss : vsrcparts) {
							if (ss.contains("screen")) {
								String[] screenparts = ss.split(":");
								for (String sss : screenparts) {
									if (sss.split(",").length == 4) {
										rect = sss;
										break;
									}
								}
								break;
							}
						}
						break;
					}
				}
				if (rect == null) {
					rect = get_desktoprect();
				}
				// Screen mode keeps exactly one control, which startScreenShare reads as
				// scrCtrl.get(0). Its toolbar and popup are built after parseParam has set
				// MODE_SCREEN, so the popup gets the "screen" menu items.
				scrCtrl.clear();
				ScreenShareControl sctrl = new ScreenShareControl();
				sctrl.screen = rect;
				sctrl.toolbar = createToolbarFromArray(componentlist_stop);
				sctrl.bounds = new Rectangle(0, 0, 0, 0);
				sctrl.popup = createPopupMenu(menuitemlist_stop);
				sctrl.issharing = true;
				scrCtrl.add(sctrl);
				return null;
			}
		});
	}

	/**
	 * Chooses the share mode from the raw parameters. Only strings containing
	 * "vproc:WindowCapture" lead to a window-based mode; all others share the screen.
	 */
	public void parseParam(String param) {
		System.out.println(param);
		scrCtrl.clear();
		if (param.contains("vproc:WindowCapture")) {
			String[] parts = param.split("\\\\");
			String vprocpart = "";
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].contains("vproc")) {
					vprocpart = parts[i];
					break;
				}
			}
			// The first '&' piece carries the on/off switch. "vproc:WindowCapture:off" sets show
			// false, while ":on" or no third field sets it true. Any other third field leaves show
			// as it was.
			String vp = vprocpart.split("&")[0];

			if (vp.split(":").length == 3
					&& vp.split(":")[2].equals("off")) {
				show = false;
			} else if (vp.split(":").length == 3
					&& vp.split(":")[2].equals("on")) {
				show = true;
			} else if (vp.split(":").length == 2) {
				show = true;
			} 

			// The tests run in this order, so a string with both pimg and mode:window becomes
			// application mode. If none matches, no mode is set and no thread starts, and scrCtrl
			// stays cleared.
			if (param.contains("pimg")) {
				System.out.println("Override start_streaming: App");
				// setShareMode clears appimglist, so it has to run before parsePImages fills it.
				setShareMode(MODE_APP);
				parsePImages(param);
				vprocfilter = getVproc(param);
				startWindowShare();
				return;
			} else if (param.contains("mode:window")) {
				System.out.println("Override start_streaming: Window");
				setShareMode(MODE_WINDOW);
				vprocfilter = getVproc(param);
				startWindowShare();
				// Only window mode also tracks the foreground window to offer a start toolbar on
				// it.
				startActiveDetect();
				return;
			} else if (param.contains("name:")) {
				System.out.println("Override start_streaming: Name");
				setShareMode(MODE_NAME);
				vprocfilter = getVproc(param);
				startWindowShare();
				return;
			}
		} else {
			System.out.println("Override start_streaming: Screen");
			setShareMode(MODE_SCREEN);
			parseScreenRect(param);
			startScreenShare();
			return;
		}
	}

	/**
	 * Uses stream number "0".
	 */
	public void start_streaming(String param) {
		start_streaming("0", param);
	}

	@Override
	public void start_streaming(String num, String param) {
		// Parsing runs first, so the mode, filter string and controls are in place before the
		// inherited start_streaming runs.
		parseParam(param);
		super.start_streaming(num, param);
	}

	/**
	 * Centres the single toolbar horizontally over the shared rectangle: for 0,0,1920,1080 and a
	 * 400-pixel toolbar, x is (1920-400)/2+0 = 760. When the rectangle lies within the desktop, y
	 * is the top of the usable area from getMaximumWindowBounds; otherwise it is the rectangle's
	 * own top.
	 */
	private void startScreenShare() {
		isStreaming = true;
		String[] sr = scrCtrl.get(0).screen.split(",");
		String[] desktop = get_desktoprect().split(",");
		Rectangle scrRect = new Rectangle(Integer.parseInt(sr[0]),
				Integer.parseInt(sr[1]), Integer.parseInt(sr[2]),
				Integer.parseInt(sr[3]));
		Rectangle dkRect = new Rectangle(Integer.parseInt(desktop[0]),
				Integer.parseInt(desktop[1]), Integer.parseInt(desktop[2]),
				Integer.parseInt(desktop[3]));
		if (dkRect.contains(scrRect)) {
			Rectangle usableRect = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getMaximumWindowBounds();
			scrCtrl.get(0).toolbar.setLocation(
					(scrRect.width - scrCtrl.get(0).toolbar.getWidth()) / 2
							+ scrRect.x, usableRect.y);
		} else {
			scrCtrl.get(0).toolbar.setLocation(
					(scrRect.width - scrCtrl.get(0).toolbar.getWidth()) / 2
							+ scrRect.x, scrRect.y);
		}
		scrCtrl.get(0).toolbar.setVisible(true);
	}

	/**
	 * Uses stream id "0".
	 */
	public void stop_streaming() {
		stop_streaming("0");
	}

	@Override
	public void stop_streaming(String id) {
		// Local toolbars are hidden and the threads are told to stop before the inherited stop
		// runs.
		stopShare();
		super.stop_streaming(id);
	}

	/**
	 * Clearing isStreaming ends the sharing thread, which hides its own toolbars. Screen mode has
	 * no such thread, so its toolbar is hidden here. Window mode also stops the foreground
	 * tracker.
	 */
	private void stopShare() {
		isStreaming = false;
		if (getShareMode() == MODE_SCREEN) {
			scrCtrl.get(0).toolbar.setVisible(false);
		} else if (getShareMode() == MODE_WINDOW) {
			stopActiveDetect();
		}
	}

	private void stopActiveDetect() {
		isactive = false;
		if (activeCtrl != null) {
			activeCtrl.toolbar.setVisible(false);
		}
	}

	/**
	 * Start thread for active windows
	 */
	private void startActiveDetect() {
		// Polls the foreground window and keeps one start toolbar, activeCtrl, 100 pixels right of
		// and 3 pixels below that window's top-left corner. The toolbar is hidden whenever the
		// followed window is minimized or gone, is already shared, has an excluded name, or is not
		// visible.
		isactive = true;
		Thread activeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (isactive) {
					ScreenShareControl shareCtrl = null;
					// First hides the start toolbar if the window it follows is minimized or no
					// longer among the visible windows.
					if (activeCtrl != null) {
						boolean has = false;
						Window[] wnds = get_visiblewindowarray();
						for (int i = 0; i < wnds.length; i++) {
							if (wnds[i].id == activeCtrl.id
									&& wnds[i].pid == activeCtrl.pid) {
								has = true;
								if (wnds[i].state == WindowState.Minimized) {
									activeCtrl.toolbar.setVisible(false);
								}
							}
						}
						if (!has) {
							activeCtrl.toolbar.setVisible(false);
						}
					}

					// If the followed window is already shared, it needs no start toolbar;
					// shareCtrl remembers its control for the check below.
					if (activeCtrl != null) {
						boolean has = false;
						// Same lock as the sharing thread's pass and the synchronized methods, so
						// scrCtrl is not replaced while it is scanned.
						synchronized (CToolkitSWStarter.this) {
							for (int i = 0; i < scrCtrl.size(); i++) {
								if (scrCtrl.get(i).id == activeCtrl.id
										&& scrCtrl.get(i).pid == activeCtrl.pid) {
									has = true;
									shareCtrl = scrCtrl.get(i);
									break;
								}
							}
						}
						if (has) {
							activeCtrl.toolbar.setVisible(false);
						}
					}

					final Window actwnd = AccessController
							.doPrivileged(new PrivilegedAction<Window>() {
								@Override
								public Window run() {
									return NativeApi.getNativeApi()
											.get_ForegroundWindow();
								}
							});

					// The foreground is a shared window, so the start toolbar stays hidden and the
					// next pass starts.
					if (shareCtrl != null && actwnd.id == shareCtrl.id
							&& actwnd.pid == shareCtrl.pid) {
						continue;
					}
					// Each of the following cases hides the start toolbar and skips the placement
					// step; most of them act only while the toolbar is visible.
					if (actwnd.state.equals(WindowState.Minimized)
							&& activeCtrl != null
							&& activeCtrl.toolbar.isVisible()) {
						activeCtrl.toolbar.setVisible(false);
						continue;
					}
					if (actwnd.rect == null && activeCtrl != null
							&& activeCtrl.toolbar.isVisible()) {
						activeCtrl.toolbar.setVisible(false);
						continue;
					}
					if (actwnd.name == null && activeCtrl != null
							&& activeCtrl.toolbar.isVisible()) {
						activeCtrl.toolbar.setVisible(false);
						continue;
					}
					// Foreground windows with these names, or containing consoleName as tested
					// below, never carry the start toolbar.
					if (("".equals(actwnd.name)
							|| "Start".equals(actwnd.name)
							|| "Program Manager".equals(actwnd.name)
							|| "Java Console".equals(actwnd.name))
							&& activeCtrl != null) {
						activeCtrl.toolbar.setVisible(false);
						continue;
					}
					if (!consoleName.equals("") && actwnd.name != null
							&& actwnd.name.contains(consoleName)
							&& activeCtrl != null
							&& activeCtrl.toolbar.isVisible()) {
						activeCtrl.toolbar.setVisible(false);
						continue;
					}
					if (!actwnd.visible && activeCtrl != null
							&& activeCtrl.toolbar.isVisible()) {
						activeCtrl.toolbar.setVisible(false);
						continue;
					}

					// Changing location
					AccessController
							.doPrivileged(new PrivilegedAction<Object>() {
								@Override
								public Object run() {
									// Three cases. If the foreground is the followed window, the
									// toolbar is moved and shown. If it is another eligible
									// window, activeCtrl is retargeted and keeps its dialog. If
									// the outer test fails, for example before any control exists,
									// an eligible foreground window gets a new start control with
									// a fresh toolbar and popup.
									if (activeCtrl != null
											&& actwnd != null
											&& actwnd.name != null
											&& actwnd.rect != null) {

										// The toolbar's own dialog title is in this exclusion
										// list, so a focused toolbar does not become the window
										// the toolbar follows.
										if (activeCtrl.id == actwnd.id
												&& !actwnd.name
														.equals("SplitmediaScreenShare:Toolbar")
												&& !actwnd.name
														.equals("Start")
												&& !actwnd.name
														.equals("Java Console")
												&& !actwnd.name
														.equals("")
												&& !actwnd.name
														.equals("Program Manager")
												&& (consoleName
														.equals("") || actwnd.name != null
														&& !actwnd.name
																.contains(consoleName))) {
											activeCtrl.toolbar
													.setLocation(
															actwnd.rect.x + 100,
															actwnd.rect.y + 3);
											if (!activeCtrl.toolbar
													.isVisible()) {
												activeCtrl.toolbar
														.setVisible(true);
											}
										} else if (activeCtrl.id != actwnd.id
												&& !actwnd.name
														.equals("SplitmediaScreenShare:Toolbar")
												&& !actwnd.name
														.equals("Start")
												&& !actwnd.name
														.equals("Java Console")
												&& !actwnd.name
														.equals("")
												&& !actwnd.name
														.equals("Program Manager")
												&& (consoleName
														.equals("") || actwnd.name != null
														&& !actwnd.name
																.contains(consoleName))) {
											activeCtrl.id = actwnd.id;
											activeCtrl.pid = actwnd.pid;
											activeCtrl.win = actwnd;
											if (actwnd.rect != null) {
												activeCtrl.toolbar
														.setLocation(
																actwnd.rect.x + 100,
																actwnd.rect.y + 3);
												if (!activeCtrl.toolbar
														.isVisible()) {
													activeCtrl.toolbar
															.setVisible(true);
												}
											} else {
												if (activeCtrl.toolbar
														.isVisible()) {
													activeCtrl.toolbar
															.setVisible(false);
												}
											}
										}
									} else if (!"SplitmediaScreenShare:Toolbar"
											.equals(actwnd.name)
											&& !"".equals(actwnd.name)
											&& !"Start"
													.equals(actwnd.name)
											&& !"Java Console"
													.equals(actwnd.name)
											&& !"Program Manager"
													.equals(actwnd.name)
											&& (consoleName.equals("") || actwnd.name != null
													&& !actwnd.name
															.contains(consoleName))) {
										// createPopupMenu reads the current mode, which parseParam
										// set to MODE_WINDOW before starting this thread, so the
										// popup gets the "window" items.
										activeCtrl = new ScreenShareControl();
										activeCtrl.id = actwnd.id;
										activeCtrl.pid = actwnd.pid;
										activeCtrl.win = actwnd;
										activeCtrl.toolbar = createToolbarFromArray(componentlist_start);
										activeCtrl.popup = createPopupMenu(menuitemlist_start);
										activeCtrl.bounds = new Rectangle(
												0, 0, 0, 0);
										if (actwnd.rect != null) {
											activeCtrl.toolbar
													.setLocation(
															activeCtrl.win.rect.x + 100,
															activeCtrl.win.rect.y + 3);
											if (!activeCtrl.toolbar
													.isVisible()) {
												activeCtrl.toolbar
														.setVisible(true);
											}
										} else {
											if (activeCtrl.toolbar
													.isVisible()) {
												activeCtrl.toolbar
														.setVisible(false);
											}
										}
									}
									return null;
								}
							});

					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// A pass that ran on while stop_streaming hid the start toolbar may have shown it again.
				if (activeCtrl != null) {
					activeCtrl.toolbar.setVisible(false);
				}
			}
		});
		activeThread.start();
	}

	/**
	 * Thread to detect windows for the screenshare based on the streaming
	 * parameters
	 */
	private void startWindowShare() {
		// Each pass runs only while show is true. It lists the eligible visible windows, keeps
		// only the sharing controls whose windows are still among them, and places each kept
		// toolbar where isVisible finds room. It then hands the desktop rectangle and vprocfilter
		// to the capture filter.
		isStreaming = true;
		Thread shareThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (isStreaming) {
					if (show) {
						// A pass and the calls that change scrCtrl or the filter exclude each other,
						// so no control is lost when the pass replaces the list.
						synchronized (CToolkitSWStarter.this) {
							// An empty control list is reported through VHEvent on every pass.
							if (scrCtrl.size() == 0) {
								VHEvent("Sharing", "No Windows",
										"No Windows Is Sharing");
							}
							Window[] wnd = get_visiblewindowarray();
							ArrayList<Window> wins = new ArrayList<Window>();
							ArrayList<ScreenShareControl> newlist = new ArrayList<ScreenShareControl>();

							for (int i = 0; i < wnd.length; i++) {
								// wins keeps the native order, and isVisible treats windows
								// earlier in it as lying over later ones.
								if (wnd[i].visible && !wnd[i].name.equals("")
										&& !wnd[i].name.equals("Start")
										&& !wnd[i].name
												.equals("SplitmediaScreenShare:Toolbar")
										&& !wnd[i].name.equals("Java Console")) {
									for (int j = 0; j < scrCtrl.size(); j++) {
										if ((scrCtrl.get(j).id == wnd[i].id)
												&& (scrCtrl.get(j).pid == wnd[i].pid)) {
											// The Window is refreshed so that isVisible works with
											// the current rectangle.
											scrCtrl.get(j).win = wnd[i];
											if (scrCtrl.get(j).issharing)
												newlist.add(scrCtrl.get(j));
											break;
										}
									}
									wins.add(wnd[i]);
								}
							}

							// Controls not carried over lose their toolbar now, since no later
							// pass will reach them.
							for (int i = 0; i < scrCtrl.size(); i++) {
								if (!newlist.contains(scrCtrl.get(i))
										&& scrCtrl.get(i).toolbar != null) {
									scrCtrl.get(i).toolbar.setVisible(false);
								}
							}

							scrCtrl = newlist;

							// position, show or hide the toolbar of each shared window
							for (int i = 0; i < scrCtrl.size(); i++) {
								// isVisible may rewrite bounds, so the location is read before and
								// after the call. A toolbar that must move is moved but hidden,
								// and it is shown only on a later pass that finds the same spot. A
								// covered window parks bounds at -99999,-99999, so its next
								// visible pass always counts as a move.
								Point prevp = scrCtrl.get(i).bounds.getLocation();
								boolean isv = isVisible(wins, scrCtrl.get(i));
								Point newp = scrCtrl.get(i).bounds.getLocation();
								if (isv) {
									if (!(prevp.x == newp.x && prevp.y == newp.y)) {
										scrCtrl.get(i).toolbar
												.setLocation(scrCtrl.get(i).bounds
														.getLocation());
										scrCtrl.get(i).toolbar.setVisible(false);

									} else {
										if (!scrCtrl.get(i).toolbar.isVisible())
											scrCtrl.get(i).toolbar.setVisible(true);
									}
								} else {
									scrCtrl.get(i).bounds.setLocation(-99999,
											-99999);
									scrCtrl.get(i).toolbar.setVisible(false);
								}
							}
							// The filter gets the whole desktop as x,y,width,height, a fixed
							// 110x20 panel rectangle at 0,0, and the current time in milliseconds.
							String[] rectstr = get_desktoprect().split(",");
							filter.SetPanelParams(new Rectangle(0, 0, 110, 20));
							filter.preprocess(
									new Rectangle(Integer.parseInt(rectstr[0]),
											Integer.parseInt(rectstr[1]), Integer
													.parseInt(rectstr[2]), Integer
													.parseInt(rectstr[3])),
									new Date().getTime(), vprocfilter);
						}

						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// After the loop ends, every toolbar still listed is hidden.
				for (int i = 0; i < scrCtrl.size(); i++) {
					scrCtrl.get(i).toolbar.setVisible(false);
				}
			}
		});
		shareThread.start();
	}

	/**
	 * Looks for a free strip along the top of the window. The strip starts 150 pixels in from the
	 * left and 3 down, is 270 pixels narrower than the window, and is as tall as the toolbar. Each
	 * window above it that overlaps the strip cuts it. The toolbar goes to the strip's right end,
	 * or to its left end when the left remainder won. The method returns false if any upper window
	 * covers the whole strip or the strip is smaller than the toolbar.
	 */
	private boolean isVisible(ArrayList<Window> wins, ScreenShareControl sctrl) {
		Rectangle prect = new Rectangle(sctrl.win.rect.x + 150,
				sctrl.win.rect.y + 3, sctrl.win.rect.width - 270,
				sctrl.toolbar.getHeight());

		// z is the window's position in wins, found by reference. If the window is absent, z stays
		// 0 and no window counts as lying above it.
		int z = 0;

		for (int i = 0; i < wins.size(); i++) {
			if (wins.get(i) == sctrl.win) {
				z = i;
			}
		}

		boolean right = true;

		for (int i = 0; i < z; i++) {
			Rectangle inter = prect.createIntersection(wins.get(i).rect)
					.getBounds();
			if (inter.width > 0 && inter.height > 0) {
				// For window 0,0,1000,600 and a 200x30 toolbar, the strip is 150,3,730,30. An
				// upper window at 400,0,200,100 overlaps from x 400 with width 200, leaving 250
				// pixels on the left and (150+730)-600 = 280 on the right. The strip therefore
				// becomes 600,3,280,30, and the toolbar lands at x 880-200 = 680.
				if (inter.x > prect.x) {
					Rectangle rec1 = new Rectangle(prect.x, prect.y,
							prect.width, prect.height);
					Rectangle rec2 = new Rectangle(prect.x, prect.y,
							prect.width, prect.height);
					rec1.width = inter.x - rec1.x;
					rec2.width = (rec2.x + rec2.width)
							- (inter.x + inter.width);
					rec2.x = inter.x + inter.width;
					if (rec1.width >= rec2.width) {
						prect.width = rec1.width;
						prect.x = rec1.x;
						right = false;
					} else {
						prect.width = rec2.width;
						prect.x = rec2.x;
						right = true;
					}
				} else if (inter.x == prect.x && inter.width < prect.width) {
					prect.x = inter.x + inter.width;
					prect.width = prect.width - inter.width;
					right = true;
				}
				// When the overlap is as wide as the strip after these cuts, the strip's height
				// shrinks to the overlap's height.
				if (inter.width == prect.width) {
					prect.height = inter.height;
				}
			}

		}

		// A second scan over the final strip: any upper window covering all of it means there is
		// no free place.
		for (int i = 0; i < z; i++) {
			Rectangle inter = prect.createIntersection(wins.get(i).rect)
					.getBounds();
			if (inter.equals(prect)) {
				return false;
			}
		}

		if (!(prect.width >= sctrl.toolbar.getWidth() && prect.height >= sctrl.toolbar
				.getHeight())) {
			return false;
		} else {

			// right is set by the last cut. With no cut it stays true, and the toolbar sits at the
			// right end.
			if (right) {
				sctrl.bounds = new Rectangle((prect.width + prect.x)
						- sctrl.toolbar.getWidth(), prect.y,
						sctrl.toolbar.getWidth(), sctrl.toolbar.getHeight());
			} else {
				sctrl.bounds = new Rectangle(prect.x, prect.y,
						sctrl.toolbar.getWidth(), sctrl.toolbar.getHeight());
			}
			return true;
		}
	}

	public void setStreamSettings(String settings) {
		this.streamSettings = settings;
	}

	public String getStreamSettings() {
		return streamSettings;
	}

	/**
	 * Reads a classpath resource relative to this class, or from the root when the path starts
	 * with '/', and joins its lines without line breaks. A read error is printed, and the text
	 * read so far is returned.
	 */
	public String getXmlString(String xml) {
		InputStreamReader isr = new InputStreamReader(getClass()
				.getResourceAsStream(xml));
		BufferedReader br = new BufferedReader(isr);
		StringBuffer sb = new StringBuffer();
		String line;
		try {
			while ((line = br.readLine()) != null)
				sb.append(line);
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Returns the value of the attribute if exists. Otherwise, return the
	 * default value
	 * 
	 * @param n
	 *            Node
	 * @param attr
	 *            attribute name
	 * @param def
	 *            default value
	 * @return the corresponding value of the attribute in the node
	 */
	public String getNamedAttributeDefault(Node n, String attr, String def) {
		// Non-element nodes such as whitespace text return null from getAttributes, so they also
		// get the default.
		if (n.getAttributes() == null) {
			return def;
		}
		if (n.getAttributes().getNamedItem(attr) == null) {
			return def;
		}
		return n.getAttributes().getNamedItem(attr).getNodeValue();
	}

	/**
	 * Sets the share mode to the selected
	 * 
	 * @param mode
	 *            Window, application, name or screen share
	 */
	public void setShareMode(int mode) {
		// Switching mode also forgets the hidden, shown and application lists from the previous
		// share.
		apphidelist.clear();
		appshowlist.clear();
		appimglist.clear();
		shareMode = mode;
	}

	public int getShareMode() {
		return shareMode;
	}

	public void setRTMPServer(String rtmpServer) {
		this.rtmpServer = rtmpServer;
	}

	public String getRTMPServer() {
		return rtmpServer;
	}

	public void setStreamName(String sname) {
		this.streamName = sname;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setScreenSharePageURL(String url) {
		sharePageUrl = url;
	}

	/**
	 * The page is sharePageUrl with streamName appended directly, with no separator.
	 */
	public String getScreenSharePage() {
		return sharePageUrl + streamName;
	}

	public void setToolbarEnabled(boolean enable) {
		toolbarEnabled = enable;
	}

	public boolean getToolbarEnabled() {
		return toolbarEnabled;
	}

	public void setActiveDetectEnabled(boolean enable) {
		activeEnabled = enable;
	}

	public boolean getActiveDetectEnabled() {
		return activeEnabled;
	}

	/**
	 * Math.random stays below 1, so ch ranges from 0 to 61 and every one of the 62 characters can
	 * be chosen. A len of 0 or less gives an empty string.
	 */
	public String getRandomString(int len) {
		String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		StringBuffer randomStr = new StringBuffer();
		for (int i = 0; i < len; i++) {
			int ch = (int) Math.floor(Math.random() * chars.length());
			randomStr.append(chars.substring(ch, ch + 1));
		}
		return randomStr.toString();
	}

	/**
	 * @brief refresh vproc params
	 */
	private void updateCapturedWindow() {
		// Rebuilds the filter string from the current state. In window mode, sharing ids 11 and 12
		// with 13 hidden gives "&wnd:11,12&wndhide:13&mode:window". In application mode it is one
		// "&pimg:" piece per image plus the wndhide list. In other modes it is empty.
		String vproc = "";
		if (getShareMode() == CToolkitSWStarter.MODE_APP) {
			for (int i = 0; i < appimglist.size(); i++) {
				vproc += "&pimg:" + appimglist.get(i);
			}
			if (apphidelist.size() > 0) {
				vproc += "&wndhide:";
				for (int i = 0; i < apphidelist.size(); i++) {
					vproc += apphidelist.get(i)
							+ (i == apphidelist.size() - 1 ? "" : ",");
				}
			}
		} else if (getShareMode() == CToolkitSWStarter.MODE_WINDOW) {
			ArrayList<Long> sharelist = new ArrayList<Long>();
			for (int i = 0; i < scrCtrl.size(); i++) {
				if (scrCtrl.get(i).issharing) {
					sharelist.add(scrCtrl.get(i).id);
				}
			}

			if (sharelist.size() > 0) {
				vproc += "&wnd:";
				for (int i = 0; i < sharelist.size(); i++) {
					vproc += sharelist.get(i)
							+ (i == sharelist.size() - 1 ? "" : ",");
				}
			}
			if (apphidelist.size() > 0) {
				vproc += "&wndhide:";
				for (int i = 0; i < apphidelist.size(); i++) {
					vproc += apphidelist.get(i)
							+ (i == apphidelist.size() - 1 ? "" : ",");
				}
			}
			vproc += "&mode:window";
		}
		// A non-empty string starts with '&', so update_postproc_video sees an empty first piece
		// and sets show true and vprocChanged, which makes SelectedWindows rebuild the controls.
		// The stored copy then drops the '&'.
		update_postproc_video("0", vproc);
		vprocfilter = vproc;
		if (vprocfilter.startsWith("&")) {
			vprocfilter = vprocfilter.substring(1, vprocfilter.length());
		}
	}

	@Override
	public synchronized void capture_setRemoteControl(String id, String type) {
		// Type "1" turns remote control on and "0" turns it off. Any other value keeps the flag,
		// but the StopRemoteControl items in every control's popup are still synced with it.
		if (type.equals("0"))
			isRemoting = false;
		else if (type.equals("1"))
			isRemoting = true;
		for (int i = 0; i < scrCtrl.size(); i++) {
			for (int x = 0; x < scrCtrl.get(i).popup.getComponentCount(); x++) {
				if ("StopRemoteControl".equals(scrCtrl.get(i).popup
						.getComponent(x).getName())) {
					scrCtrl.get(i).popup.getComponent(x).setEnabled(isRemoting);
				}
			}
		}
		super.capture_setRemoteControl(id, type);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A popup item's parent is its JPopupMenu. The owning control is found by that popup,
		// falling back to activeCtrl, and the event carries the item name and that control's
		// window id. Items from an unknown popup raise no event.
		if (e.getSource() instanceof JMenuItem) {
			JMenuItem sel = (JMenuItem) e.getSource();
			JPopupMenu pop = (JPopupMenu) sel.getParent();
			ScreenShareControl ssc = null;

			for (int i = 0; i < scrCtrl.size(); i++) {
				if (scrCtrl.get(i).popup == pop) {
					ssc = scrCtrl.get(i);
					break;
				}
			}

			if (ssc == null && activeCtrl != null && activeCtrl.popup == pop)
				ssc = activeCtrl;

			if (sel != null && pop != null && ssc != null) {
				VHEvent("MenuItem Clicked", sel.getName(), ssc.id + "");
			}
			return;
		}
	}

	public void stopRemoteControl() {
		// Turns remote control off through the same path, with id "0".
		if (isRemoting) {
			capture_setRemoteControl("0", "0");
		}
	}

	/**
	 * Acts only in application or window mode, and only on a control that is still sharing. The
	 * control is marked as not sharing, its id joins the hide list once, and the filter string is
	 * rebuilt. The next sharing pass then drops the control and hides its toolbar.
	 */
	public synchronized void stopSharingThisWindow(String id) {
		// A non-numeric id makes Long.parseLong throw before anything changes.
		long wnd = Long.parseLong(id);
		for (int i = 0; i < scrCtrl.size(); i++) {
			if (scrCtrl.get(i).id == wnd) {
				if (scrCtrl.get(i).issharing) {
					if (getShareMode() == MODE_APP) {
						scrCtrl.get(i).issharing = false;
						if (!apphidelist.contains(scrCtrl.get(i).id)) {
							apphidelist.add(scrCtrl.get(i).id);
						}
						updateCapturedWindow();
						break;
					} else if (getShareMode() == MODE_WINDOW) {
						scrCtrl.get(i).issharing = false;
						if (!apphidelist.contains(scrCtrl.get(i).id)) {
							apphidelist.add(scrCtrl.get(i).id);
						}
						updateCapturedWindow();
						break;
					}
				}
			}
		}
	}

	/**
	 * In application mode, the id must name a start control (showstart). Its window leaves the
	 * hide list and the control is marked not sharing, so the next sharing pass drops its start
	 * toolbar. In window mode the id is not used: the window under activeCtrl, which must exist,
	 * gets a new stop control.
	 */
	public synchronized void startSharingThisWindow(String id) {
		final long wnd = Long.parseLong(id);
		if (getShareMode() == MODE_APP) {
			for (int i = 0; i < scrCtrl.size(); i++) {
				if (scrCtrl.get(i).id == wnd && scrCtrl.get(i).showstart) {
					if (apphidelist.contains(scrCtrl.get(i).id)) {
						// Removes the id by value through remove(Object).
						apphidelist.remove(Long.valueOf(scrCtrl.get(i).id));
					}
					scrCtrl.get(i).issharing = false;
					updateCapturedWindow();
					break;
				}
			}
		} else if (getShareMode() == MODE_WINDOW) {
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					if (apphidelist.contains(activeCtrl.id)) {
						apphidelist.remove(Long.valueOf(activeCtrl.id));
					}
					ScreenShareControl ssc = new ScreenShareControl();

					ssc.id = activeCtrl.id;
					ssc.pid = activeCtrl.pid;
					ssc.toolbar = createToolbarFromArray(componentlist_stop);
					ssc.popup = createPopupMenu(menuitemlist_stop);
					ssc.bounds = new Rectangle(0, 0, 0, 0);
					ssc.win = activeCtrl.win;
					ssc.issharing = true;
					scrCtrl.add(ssc);
					updateCapturedWindow();
					return null;
				}
			});
		}
	}

	/**
	 * The label's fourth ancestor is the dialog: label, content panel, layered pane, root pane,
	 * then JDialog. The owning control is the shared one with that dialog, otherwise activeCtrl.
	 * The id sent is empty when neither exists.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getComponent() instanceof JLabel) {
			ScreenShareControl ssc = null;
			JLabel lbl = (JLabel) e.getComponent();
			JDialog dlg = (JDialog) lbl.getParent().getParent().getParent()
					.getParent();
			for (int i = 0; i < scrCtrl.size(); i++) {
				ScreenShareControl ctrl = scrCtrl.get(i);
				if (ctrl.toolbar == dlg) {
					ssc = ctrl;
					break;
				}
			}

			if (ssc == null && activeCtrl != null) {
				ssc = activeCtrl;
			}

			VHEvent("SkinButton Clicked", lbl.getName(), ssc == null ? ""
					: (ssc.id + ""));
			return;
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if (e.getComponent() instanceof JLabel) {
			ScreenShareControl ssc = null;
			JLabel lbl = (JLabel) e.getComponent();
			JDialog dlg = (JDialog) lbl.getParent().getParent().getParent()
					.getParent();

			// The img2 image is looked up by the label's name, in the stop rows first and then in
			// the start rows, and scaled to the label's current size. A missing attribute leaves
			// the icon unchanged. Releasing the mouse shows img2 again, leaving restores img and
			// pressing shows img3.
			boolean found = false;
			for (int i = 0; i < componentlist_stop.size(); i++) {
				String[] items = componentlist_stop.get(i);
				if (items[1].equals(lbl.getName())) {
					found = true;
					if (items[6] != null) {
						try {
							BufferedImage objImg = ImageIO
									.read(getClass().getResource(
											items[6]));
							Rectangle posRect = lbl.getBounds();
							lbl.setIcon(new ImageIcon(objImg
									.getScaledInstance(posRect.width,
											posRect.height, Image.SCALE_DEFAULT)));
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					break;
				}
			}
			if (!found) {
				for (int i = 0; i < componentlist_start.size(); i++) {
					String[] items = componentlist_start.get(i);
					if (items[1].equals(lbl.getName())) {
						found = true;
						if (items[6] != null) {
							try {
								BufferedImage objImg = ImageIO
										.read(getClass().getResource(
												items[6]));
								Rectangle posRect = lbl.getBounds();
								lbl.setIcon(new ImageIcon(objImg
										.getScaledInstance(posRect.width,
												posRect.height, Image.SCALE_DEFAULT)));
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						break;
					}
				}
			}

			for (int i = 0; i < scrCtrl.size(); i++) {
				ScreenShareControl ctrl = scrCtrl.get(i);
				if (ctrl.toolbar == dlg) {
					ssc = ctrl;
					break;
				}
			}

			if (ssc == null && activeCtrl != null) {
				ssc = activeCtrl;
			}

			VHEvent("SkinButton Entered", lbl.getName(), ssc == null ? ""
					: (ssc.id + ""));
			return;
		}
	}

	/**
	 * Restores the row's img image; the owner lookup and the event follow the same rules as in
	 * mouseEntered.
	 */
	@Override
	public void mouseExited(MouseEvent e) {
		if (e.getComponent() instanceof JLabel) {
			ScreenShareControl ssc = null;
			JLabel lbl = (JLabel) e.getComponent();
			JDialog dlg = (JDialog) lbl.getParent().getParent().getParent()
					.getParent();

			boolean found = false;
			for (int i = 0; i < componentlist_stop.size(); i++) {
				String[] items = componentlist_stop.get(i);
				if (items[1].equals(lbl.getName())) {
					found = true;
					if (items[5] != null) {
						try {
							BufferedImage objImg = ImageIO
									.read(getClass().getResource(
											items[5]));
							Rectangle posRect = lbl.getBounds();
							lbl.setIcon(new ImageIcon(objImg
									.getScaledInstance(posRect.width,
											posRect.height, Image.SCALE_DEFAULT)));
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					break;
				}
			}
			if (!found) {
				for (int i = 0; i < componentlist_start.size(); i++) {
					String[] items = componentlist_start.get(i);
					if (items[1].equals(lbl.getName())) {
						found = true;
						if (items[5] != null) {
							try {
								BufferedImage objImg = ImageIO
										.read(getClass().getResource(
												items[5]));
								Rectangle posRect = lbl.getBounds();
								lbl.setIcon(new ImageIcon(objImg
										.getScaledInstance(posRect.width,
												posRect.height, Image.SCALE_DEFAULT)));
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						break;
					}
				}
			}
			for (int i = 0; i < scrCtrl.size(); i++) {
				ScreenShareControl ctrl = scrCtrl.get(i);
				if (ctrl.toolbar == dlg) {
					ssc = ctrl;
					break;
				}
			}

			if (ssc == null && activeCtrl != null) {
				ssc = activeCtrl;
			}

			VHEvent("SkinButton Exited", lbl.getName(), ssc == null ? ""
					: (ssc.id + ""));
			return;
		}
	}

	/**
	 * Shows the row's img3 image; the owner lookup and the event follow the same rules as in
	 * mouseEntered.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		if (e.getComponent() instanceof JLabel) {
			ScreenShareControl ssc = null;
			JLabel lbl = (JLabel) e.getComponent();
			JDialog dlg = (JDialog) lbl.getParent().getParent().getParent()
					.getParent();

			boolean found = false;
			for (int i = 0; i < componentlist_stop.size(); i++) {
				String[] items = componentlist_stop.get(i);
				if (items[1].equals(lbl.getName())) {
					found = true;
					if (items[7] != null) {
						try {
							BufferedImage objImg = ImageIO
									.read(getClass().getResource(
											items[7]));
							Rectangle posRect = lbl.getBounds();
							lbl.setIcon(new ImageIcon(objImg
									.getScaledInstance(posRect.width,
											posRect.height, Image.SCALE_DEFAULT)));
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					break;
				}
			}
			if (!found) {
				for (int i = 0; i < componentlist_start.size(); i++) {
					String[] items = componentlist_start.get(i);
					if (items[1].equals(lbl.getName())) {
						found = true;
						if (items[7] != null) {
							try {
								BufferedImage objImg = ImageIO
										.read(getClass().getResource(
												items[7]));
								Rectangle posRect = lbl.getBounds();
								lbl.setIcon(new ImageIcon(objImg
										.getScaledInstance(posRect.width,
												posRect.height, Image.SCALE_DEFAULT)));
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						break;
					}
				}
			}
			for (int i = 0; i < scrCtrl.size(); i++) {
				ScreenShareControl ctrl = scrCtrl.get(i);
				if (ctrl.toolbar == dlg) {
					ssc = ctrl;
					break;
				}
			}

			if (ssc == null && activeCtrl != null) {
				ssc = activeCtrl;
			}

			VHEvent("SkinButton Pressed", lbl.getName(), ssc == null ? ""
					: (ssc.id + ""));
			return;
		}
	}

	/**
	 * Shows the row's img2 image again, as on entering; the owner lookup and the event follow the
	 * same rules.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.getComponent() instanceof JLabel) {
			ScreenShareControl ssc = null;
			JLabel lbl = (JLabel) e.getComponent();
			JDialog dlg = (JDialog) lbl.getParent().getParent().getParent()
					.getParent();

			boolean found = false;
			for (int i = 0; i < componentlist_stop.size(); i++) {
				String[] items = componentlist_stop.get(i);
				if (items[1].equals(lbl.getName())) {
					found = true;
					if (items[6] != null) {
						try {
							BufferedImage objImg = ImageIO
									.read(getClass().getResource(
											items[6]));
							Rectangle posRect = lbl.getBounds();
							lbl.setIcon(new ImageIcon(objImg
									.getScaledInstance(posRect.width,
											posRect.height, Image.SCALE_DEFAULT)));
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					break;
				}
			}
			if (!found) {
				for (int i = 0; i < componentlist_start.size(); i++) {
					String[] items = componentlist_start.get(i);
					if (items[1].equals(lbl.getName())) {
						found = true;
						if (items[6] != null) {
							try {
								BufferedImage objImg = ImageIO
										.read(getClass().getResource(
												items[6]));
								Rectangle posRect = lbl.getBounds();
								lbl.setIcon(new ImageIcon(objImg
										.getScaledInstance(posRect.width,
												posRect.height, Image.SCALE_DEFAULT)));
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						break;
					}
				}
			}
			for (int i = 0; i < scrCtrl.size(); i++) {
				ScreenShareControl ctrl = scrCtrl.get(i);
				if (ctrl.toolbar == dlg) {
					ssc = ctrl;
					break;
				}
			}

			if (ssc == null && activeCtrl != null) {
				ssc = activeCtrl;
			}

			VHEvent("SkinButton Released", lbl.getName(), ssc == null ? ""
					: (ssc.id + ""));
			return;
		}
	}

	/**
	 * With one piece, ":off" sets show false and hides and clears every control, while anything
	 * else sets show true. With several pieces, ":off" in the first does the same. ":on" there
	 * makes the rest the new filter, so "vproc:WindowCapture:on&wnd:5" gives "wnd:5". Any other
	 * first piece makes the whole string the filter. A new filter sets vprocChanged so that
	 * SelectedWindows rebuilds.
	 */
	@Override
	public synchronized void update_postproc_video(String num, String param) {
		String[] params = param.split("&");
		if (params.length == 1) {
			if (params[0].contains(":off")) {
				show = false;
				if (scrCtrl.size() > 0) {
					for (int i = 0; i < scrCtrl.size(); i++) {
						scrCtrl.get(i).toolbar.setVisible(false);
					}
				}
				scrCtrl.clear();
			} else if (params[0].contains(":on")) {
				show = true;
			} else {
				show = true;
			}
		} else if (params.length > 1) {
			if (params[0].contains(":off")) {
				show = false;
				if (scrCtrl.size() > 0) {
					for (int i = 0; i < scrCtrl.size(); i++) {
						scrCtrl.get(i).toolbar.setVisible(false);
					}
				}
				scrCtrl.clear();
			} else if (params[0].contains(":on")) {
				show = true;
				vprocfilter = param.replace(params[0] + "&", "");
				vprocChanged = true;
			} else {
				show = true;
				vprocfilter = param;
				vprocChanged = true;
			}
		}
		if (vprocfilter.startsWith("&")) {
			vprocfilter = vprocfilter.substring(1, vprocfilter.length());
		}
		// The inherited update receives the original param, unchanged.
		super.update_postproc_video(num, param);
	}

	/**
	 * Called with the windows currently selected by the capture filter;
	 * updates the list of toolbar controls shown on the screen
	 * 
	 * @param wndext
	 *            the array of WindowExt Objects.
	 */
	public void SelectedWindows(final WindowExt[] wndext) {
		// Windows without a name are ignored. In window and name mode, the controls are rebuilt,
		// each with a stop toolbar, when their count differs from the selection or vprocChanged is
		// set. The old toolbars are hidden first.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				ArrayList<Window> awnd = new ArrayList<Window>();

				for (int i = 0; i < wndext.length; i++) {
					if (wndext[i].window.name != null
							&& !wndext[i].window.name.equals("")) {
						awnd.add(wndext[i].window);
					}
				}
				// For screenshot of application
				if (getShareMode() == MODE_APP) {
					// Application mode counts only hidden windows that are still visible, because
					// those carry start controls in scrCtrl. With 3 selected windows and scrCtrl
					// holding 3 stop controls and 1 start control, 3 equals 4-1 and nothing is
					// rebuilt.
					ArrayList<Long> acthidelist = new ArrayList<Long>();
					Window[] vws = get_visiblewindowarray();
					for (int k = 0; k < apphidelist.size(); k++) {
						for (int j = 0; j < vws.length; j++) {
							if (apphidelist.get(k) == vws[j].id) {
								acthidelist.add(apphidelist.get(k));
							}
						}
					}
					if (awnd.size() != scrCtrl.size() - acthidelist.size()
							|| vprocChanged) {
						ArrayList<ScreenShareControl> newCtrl = new ArrayList<ScreenShareControl>();
						for (int i = 0; i < awnd.size(); i++) {
							ScreenShareControl sctrl = new ScreenShareControl();
							sctrl.id = awnd.get(i).id;
							sctrl.pid = awnd.get(i).pid;
							sctrl.toolbar = createToolbarFromArray(componentlist_stop);
							sctrl.bounds = new Rectangle(0, 0, 0, 0);
							sctrl.popup = createPopupMenu(menuitemlist_stop);
							sctrl.issharing = true;
							newCtrl.add(sctrl);
						}
						for (int i = 0; i < scrCtrl.size(); i++) {
							scrCtrl.get(i).toolbar.setVisible(false);
						}
						scrCtrl = newCtrl;
						vprocChanged = false;
					}
					// For start controls
					Window[] viswnds = get_visiblewindowarray();
					// A start control is then appended for every hidden window that is still
					// visible. issharing is set so the sharing pass keeps it, and showstart lets
					// startSharingThisWindow recognise it.
					for (int i = 0; i < acthidelist.size(); i++) {
						ScreenShareControl stCtrl = new ScreenShareControl();
						for (int j = 0; j < viswnds.length; j++) {
							if (acthidelist.get(i) == viswnds[j].id) {
								stCtrl.id = viswnds[j].id;
								stCtrl.pid = viswnds[j].pid;
								stCtrl.toolbar = createToolbarFromArray(componentlist_start);
								stCtrl.popup = createPopupMenu(menuitemlist_start);
								stCtrl.bounds = new Rectangle(0, 0, 0, 0);
								stCtrl.issharing = true;
								stCtrl.showstart = true;
								break;
							}
						}
						scrCtrl.add(stCtrl);
					}
				} else if (getShareMode() == MODE_WINDOW) {
					if (awnd.size() != scrCtrl.size() || vprocChanged) {
						ArrayList<ScreenShareControl> newCtrl = new ArrayList<ScreenShareControl>();
						for (int i = 0; i < awnd.size(); i++) {
							ScreenShareControl sctrl = new ScreenShareControl();
							sctrl.id = awnd.get(i).id;
							sctrl.pid = awnd.get(i).pid;
							sctrl.toolbar = createToolbarFromArray(componentlist_stop);
							sctrl.bounds = new Rectangle(0, 0, 0, 0);
							sctrl.popup = createPopupMenu(menuitemlist_stop);
							sctrl.issharing = true;
							newCtrl.add(sctrl);
						}
						for (int i = 0; i < scrCtrl.size(); i++) {
							scrCtrl.get(i).toolbar.setVisible(false);
						}
						scrCtrl = newCtrl;
						vprocChanged = false;
					}
				} else if (getShareMode() == MODE_NAME) {
					if (awnd.size() != scrCtrl.size() || vprocChanged) {
						ArrayList<ScreenShareControl> newCtrl = new ArrayList<ScreenShareControl>();
						for (int i = 0; i < awnd.size(); i++) {
							ScreenShareControl sctrl = new ScreenShareControl();
							sctrl.id = awnd.get(i).id;
							sctrl.pid = awnd.get(i).pid;
							sctrl.toolbar = createToolbarFromArray(componentlist_stop);
							sctrl.bounds = new Rectangle(0, 0, 0, 0);
							sctrl.popup = createPopupMenu(menuitemlist_stop);
							sctrl.issharing = true;
							newCtrl.add(sctrl);
						}
						for (int i = 0; i < scrCtrl.size(); i++) {
							scrCtrl.get(i).toolbar.setVisible(false);
						}
						scrCtrl = newCtrl;
						vprocChanged = false;
					}
				}
				return null;
			}
		});
	}

	public void setConsoleName(String value) {
		this.consoleName = value;
	}

	/**
	 * Brings to the front the first window, in native order, whose name contains consoleName.
	 */
	public void activateConsole() {
		if (!consoleName.equals("")) {
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					Window[] wnds = get_windowarray();
					for (int i = 0; i < wnds.length; i++) {
						if (wnds[i].name.contains(consoleName)) {
							NativeApi.getNativeApi().set_ForegroundWindow(
									wnds[i]);
							return null;
						}
					}
					return null;
				}
			});
		}
	}

	/**
	 * A non-numeric id makes Long.parseLong throw.
	 */
	public void showPopupMenu(String name, String id) {
		showPopupMenu(name, Long.parseLong(id));
	}

	/**
	 * Opens the control's popup below its toolbar. Coordinates are relative to the named
	 * component, so -getX() aligns the menu with the toolbar's left edge. The toolbar height,
	 * counted from the component's top, sets the vertical position.
	 */
	public void showPopupMenu(final String name, final long id) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				ScreenShareControl ssc = null;
				for (int i = 0; i < scrCtrl.size(); i++) {
					if (scrCtrl.get(i).id == id) {
						ssc = scrCtrl.get(i);
						break;
					}
				}
				Component[] comps = ssc.toolbar.getContentPane()
						.getComponents();
				for (int i = 0; i < comps.length; i++) {
					if (comps[i].getName().equals(name)) {
						ssc.popup.show(comps[i], 0 - comps[i].getX(),
								ssc.toolbar.getHeight());
						break;
					}
				}
				return null;
			}
		});
	}

	/**
	 * Returns at most one item per control, the first component with that name; controls without a
	 * popup are skipped.
	 */
	public ArrayList<JMenuItem> getPopupMenuItems(String name) {
		ArrayList<JMenuItem> mis = new ArrayList<JMenuItem>();
		if (scrCtrl != null) {
			for (int i = 0; i < scrCtrl.size(); i++) {
				if (scrCtrl.get(i) != null && scrCtrl.get(i).popup != null) {
					Component[] comps = scrCtrl.get(i).popup.getComponents();
					for (int k = 0; k < comps.length; k++) {
						if (name.equals(comps[k].getName())) {
							mis.add((JMenuItem) comps[k]);
							break;
						}
					}
				}
			}
		}

		return mis;
	}

	/**
	 * Also records the state in the stored rows, so popups built later by createPopupMenu start
	 * the same way. The stop rows are updated only when no start row has that name.
	 */
	public void setPopupMenuItemEnabled(String name, boolean enable) {
		ArrayList<JMenuItem> mis = getPopupMenuItems(name);
		for (int i = 0; i < mis.size(); i++) {
			mis.get(i).setEnabled(enable);
		}

		boolean found = false;
		for (int i = 0; i < menuitemlist_start.size(); i++) {
			String[] attr = menuitemlist_start.get(i);
			if (name.equals(attr[2])) {
				found = true;
				if (enable) {
					attr[4] = "true";
				} else {
					attr[4] = "false";
				}
			}
		}

		if (!found) {
			for (int i = 0; i < menuitemlist_stop.size(); i++) {
				String[] attr = menuitemlist_stop.get(i);
				if (name.equals(attr[2])) {
					found = true;
					if (enable) {
						attr[4] = "true";
					} else {
						attr[4] = "false";
					}
				}
			}
		}
	}

	/**
	 * '%' is replaced first, so the escapes added for '\' and '&' are not encoded again: "a&b\c%"
	 * becomes "a%26b%5cc%25".
	 */
	public String encodePImagePath(String oriPath) {
		return oriPath.replace("%", "%25").replace("\\", "%5c")
				.replace("&", "%26");
	}

	/**
	 * Stores the XML text and re-parses both lists. Toolbars already built keep their old look;
	 * only later ones use the new rows.
	 */
	public void setStartToolbarConfig(final String xmlConfig) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				startXML = xmlConfig;
				menuitemlist_start = createMenuItemList(startXML);
				componentlist_start = createComponentsList(startXML);
				return null;
			}
		});
	}

	public String getStartToolbarConfig() {
		return startXML;
	}

	public void setStopToolbarConfig(final String xmlConfig) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				stopXML = xmlConfig;
				menuitemlist_stop = createMenuItemList(stopXML);
				componentlist_stop = createComponentsList(stopXML);
				return null;
			}
		});
	}

	public String getStopToolbarConfig() {
		return stopXML;
	}

	/**
	 * Loads the XML text from the resource path and applies it through the matching setter.
	 */
	public void setStartToolbarConfigPath(String configPath) {
		setStartToolbarConfig(getXmlString(configPath));
	}

	public void setStopToolbarConfigPath(String configPath) {
		setStopToolbarConfig(getXmlString(configPath));
	}

	/**
	 * Row 0 sizes the panel from "width,height". Each later row becomes a JLabel placed at its
	 * "x,y,width,height" position under a null layout. Only SkinButton labels get this object as
	 * their mouse listener.
	 */
	public JDialog createToolbarFromArray(ArrayList<String[]> list) {
		JDialog dlg = null;
		JPanel panel = null;

		String[] panelAttr = list.get(0);
		panel = new JPanel();
		panel.setLayout(null);
		panel.setName(panelAttr[1]);
		String[] sizeArray = panelAttr[2].split(",");
		panel.setSize(Integer.parseInt(sizeArray[0]),
				Integer.parseInt(sizeArray[1]));

		// Rows are added from last to first, so the last listed component gets index 0, and Swing
		// draws it on top where components overlap.
		for (int i = list.size() - 1; i >= 1; i--) {
			String[] compAttr = list.get(i);
			// The color attribute is a decimal RGB integer, "0" by default, which gives black;
			// 16777215 would give white.
			Color color = new Color(Integer.parseInt(compAttr[4]));
			String[] bounds = compAttr[2].split(",");
			Rectangle rect = new Rectangle(Integer.parseInt(bounds[0]),
					Integer.parseInt(bounds[1]), Integer.parseInt(bounds[2]),
					Integer.parseInt(bounds[3]));
			if (compAttr[0].equals("Label")) {
				JLabel obj = new JLabel();
				obj.setHorizontalAlignment(SwingConstants.CENTER);
				obj.setForeground(color);
				if (compAttr[1] != null) {
					obj.setName(compAttr[1]);
				}
				if (compAttr[3] != null) {
					obj.setText(compAttr[3]);
				}
				if (compAttr[5] != null) {
					try {
						BufferedImage objImg = ImageIO.read(getClass()
								.getResource(compAttr[5]));
						obj.setIcon(new ImageIcon(objImg.getScaledInstance(
								rect.width, rect.height, Image.SCALE_DEFAULT)));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				obj.setBounds(rect);
				panel.add(obj);
			} else if (compAttr[0].equals("SkinButton")) {
				JLabel obj = new JLabel();
				obj.setHorizontalAlignment(SwingConstants.CENTER);
				obj.setForeground(color);
				if (compAttr[1] != null) {
					obj.setName(compAttr[1]);
				}
				if (compAttr[3] != null) {
					obj.setText(compAttr[3]);
				}
				if (compAttr[5] != null) {
					try {
						BufferedImage objImg = ImageIO.read(getClass()
								.getResource(compAttr[5]));
						obj.setIcon(new ImageIcon(objImg.getScaledInstance(
								rect.width, rect.height, Image.SCALE_DEFAULT)));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				obj.setBounds(rect);
				obj.addMouseListener(this);
				panel.add(obj);
			}
		}
		// The dialog is undecorated and always on top. It is titled with the name that the polling
		// threads compare window names against.
		dlg = new JDialog();
		dlg.setContentPane(panel);
		dlg.setSize(panel.getSize());
		dlg.setUndecorated(true);
		dlg.setAlwaysOnTop(true);
		dlg.setName("SplitmediaScreenShare:Toolbar");
		dlg.setTitle("SplitmediaScreenShare:Toolbar");
		return dlg;
	}

	/**
	 * Uses only the first Panel child of the root element, and only if it has child nodes. Its row
	 * comes first, then one row per Label or SkinButton child; the type test also drops whitespace
	 * text nodes. A parse failure is printed, and the rows gathered so far are returned, possibly
	 * none.
	 */
	public ArrayList<String[]> createComponentsList(String xmlConfig) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs from the configuration
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(xmlConfig)));
			NodeList toolbarItems = doc.getDocumentElement().getChildNodes();
			Node panelNode = null;
			for (int i = 0; i < toolbarItems.getLength(); i++) {
				Node item = toolbarItems.item(i);
				if (item.getNodeName().equals("Panel")) {
					panelNode = item;
					break;
				}
			}
			if (panelNode != null) {
				NodeList toolbarComps = panelNode.getChildNodes();
				if (toolbarComps.getLength() > 0) {
					String panelSizeStr = getNamedAttributeDefault(panelNode,
							"size", null);
					String panelNameStr = getNamedAttributeDefault(panelNode,
							"name", null);
					String panelTypeStr = panelNode.getNodeName();
					list.add(new String[] { panelTypeStr, panelNameStr,
							panelSizeStr });
					for (int j = 0; j < toolbarComps.getLength(); j++) {
						Node comp = toolbarComps.item(j);
						String type = comp.getNodeName();
						String name = getNamedAttributeDefault(comp, "name",
								null);
						String text = getNamedAttributeDefault(comp, "text",
								null);
						String color = getNamedAttributeDefault(comp, "color",
								"0");
						String img = getNamedAttributeDefault(comp, "img", null);
						String img2 = getNamedAttributeDefault(comp, "img2",
								null);
						String img3 = getNamedAttributeDefault(comp, "img3",
								null);
						String bounds = getNamedAttributeDefault(comp, "pos", "");
						if (type.equals("Label")
								|| type.equals("SkinButton")) {
							list.add(new String[] { type, name, bounds, text,
									color, img, img2, img3 });
						}
					}
				}
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Reads the first PopupMenu child of the root element into one row per MenuItem or Separator
	 * child. Absent attributes stay null. A parse failure returns what was gathered so far.
	 */
	public ArrayList<String[]> createMenuItemList(String xmlConfig) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs from the configuration
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(xmlConfig)));
			NodeList toolbarItems = doc.getDocumentElement().getChildNodes();
			Node popupMenu = null;
			for (int i = 0; i < toolbarItems.getLength(); i++) {
				Node item = toolbarItems.item(i);
				if (item.getNodeName().equals("PopupMenu")) {
					popupMenu = item;
					break;
				}
			}
			if (popupMenu != null) {
				NodeList menuitems = popupMenu.getChildNodes();
				if (menuitems.getLength() > 0) {
					for (int i = 0; i < menuitems.getLength(); i++) {
						Node menuitem = menuitems.item(i);
						String type = menuitem.getNodeName();
						String text = getNamedAttributeDefault(menuitem,
								"text", null);
						String name = getNamedAttributeDefault(menuitem,
								"name", null);
						String mode = getNamedAttributeDefault(menuitem,
								"mode", null);
						String enabled = getNamedAttributeDefault(menuitem,
								"enabled", null);
						if (type.equals("MenuItem")
								|| type.equals("Separator")) {
							list.add(new String[] { type, text, name, mode,
									enabled });
						}
					}
				}
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Items are filtered by the current share mode: "screen" rows in screen mode, "window" rows in
	 * application or window mode, and none in name mode, so popups must be built after the mode is
	 * set. An enabled value other than "true" or "false" leaves the item enabled, as a JMenuItem
	 * is by default.
	 */
	public JPopupMenu createPopupMenu(ArrayList<String[]> list) {
		JPopupMenu pop = new JPopupMenu();

		for (int i = 0; i < list.size(); i++) {
			String[] item = list.get(i);
			if (item[0].equals("MenuItem")) {
				JMenuItem mi = new JMenuItem(item[1]);
				mi.setName(item[2]);
				mi.addActionListener(this);
				if ("true".equals(item[4])) {
					mi.setEnabled(true);
				} else if ("false".equals(item[4])) {
					mi.setEnabled(false);
				}

				if (getShareMode() == MODE_SCREEN && item[3].equals("screen")) {
					pop.add(mi);
				} else if ((getShareMode() == MODE_APP || getShareMode() == MODE_WINDOW)
						&& item[3].equals("window")) {
					pop.add(mi);
				}

			} else if (item[0].equals("Separator")) {
				if (getShareMode() == MODE_SCREEN && item[3].equals("screen")) {
					pop.add(new JSeparator());
				} else if ((getShareMode() == MODE_APP || getShareMode() == MODE_WINDOW)
						&& item[3].equals("window")) {
					pop.add(new JSeparator());
				}
			}
		}
		return pop;
	}
}
