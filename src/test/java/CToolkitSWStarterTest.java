/*
 * Drives the starter end to end under X by opening its own windows, which are Swing frames in this
 * process and xclock in another, and then comparing the toolbar dialogs, popup menus, host events
 * and filter updates that appear. Each test gets a new starter from the @Before method. The @After
 * method disposes of every frame and clock and stops any share that was begun, then waits until no
 * toolbar is left. Windows, toolbars and focus change on other threads, so every check goes
 * through a polling helper that gives up after ten seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.splitmedia.toolkit.util.NativeApi;
import com.splitmedia.toolkit.util.NativeApi.Window;

/**
 * What CToolkitSWStarter does, run as the host's wrapper joins it, against windows that the
 * tests open themselves under Xvfb.
 */
public class CToolkitSWStarterTest {
	/**
	 * The path of the running JVM's executable, which the tests expect as the program of every
	 * frame this process opens.
	 */
	static final String JAVA = ProcessHandle.current().info().command().get();
	/**
	 * The default screen's width, used to predict where the toolbar goes when the whole desktop or
	 * an area past its right edge is shared.
	 */
	static final int WIDTH = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
			.getDefaultScreenDevice().getDefaultConfiguration().getBounds().width;

	/** The starter as UI5Wrapper joins it; it records the events and the vproc updates. */
	static class Starter extends CToolkitSWStarter {
		/**
		 * Synchronized lists, because the test thread reads them while callbacks can run on other
		 * threads, such as the AWT event thread for button clicks.
		 */
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		List<String> updates = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Set only by the start_streaming override, so teardown stops a share only when the test
		 * began one.
		 */
		boolean started = false;

		@Override
		public void start_streaming(String num, String param) {
			started = true;
			super.start_streaming(num, param);
		}

		@Override
		public void VHEvent(String oprt, String code, String desc) {
			// Joined as "oprt|code|desc", for example "SkinButton Clicked|StopSharing|0", which is
			// the form the event assertions compare.
			events.add(oprt + "|" + code + "|" + desc);
		}

		@Override
		public void update_postproc_video(String num, String param) {
			// The param is recorded before it is passed on, so the list holds the filters in call
			// order even if the engine rejects one.
			updates.add(param);
			super.update_postproc_video(num, param);
		}
	}

	Starter starter;
	ArrayList<java.awt.Window> opened = new ArrayList<java.awt.Window>();
	Process xclock;

	@Before
	public void start() {
		starter = new Starter();
		// The engine must exist before any stream call, or those calls fail on a null engine.
		starter.initialize();
	}

	@After
	public void stop() throws Exception {
		// Disposing of the frames keeps a later test's find(title) from matching a stale window
		// with the same title.
		for (java.awt.Window w : opened) {
			w.dispose();
		}
		if (xclock != null) {
			xclock.destroy();
			// Waiting for the process to end makes its window disappear before the next test lists
			// the windows.
			xclock.waitFor();
		}
		// Closes any popup left open, so openMenu() in the next test does not return the previous
		// test's menu.
		MenuSelectionManager.defaultManager().clearSelectedPath();
		if (starter.started) {
			starter.stop_streaming();
		}
		// Teardown itself fails if a toolbar is still visible after ten seconds.
		waitFor(() -> toolbars().isEmpty());
	}

	/** Polls for up to ten seconds; returns whether done came true. */
	static boolean poll(BooleanSupplier done) throws InterruptedException {
		// At most 500 checks 20 ms apart; the condition is checked before each sleep, so a
		// condition that is already true returns at once.
		for (int i = 0; i < 500; i++) {
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		assertTrue(poll(done));
	}

	/** Opens a frame and returns its X window id. */
	long open(String title, int x, int y, int w, int h) throws Exception {
		JFrame f = new JFrame(title);
		f.setBounds(x, y, w, h);
		f.setVisible(true);
		opened.add(f);
		// The frame maps asynchronously, so its X id is read only after the window list shows it
		// as viewable.
		waitFor(() -> find(title) != null && find(title).visible);
		return find(title).id;
	}

	/** Starts an xclock, another program's window that takes no focus of its own; returns its id. */
	long clock(String title, String geometry) throws Exception {
		// The geometry is "WIDTHxHEIGHT+X+Y"; for example, "150x150+600+50" puts a 150-pixel
		// square at 600,50.
		xclock = new ProcessBuilder("xclock", "-title", title, "-geometry", geometry).start();
		waitFor(() -> find(title) != null && find(title).visible);
		return find(title).id;
	}

	/** A toolbar takes the focus when it shows (no window manager): wait for that first. */
	static void toolbarHasFocus() throws InterruptedException {
		waitFor(() -> NativeApi.getNativeApi().get_ForegroundWindow().name
				.equals("SplitmediaScreenShare:Toolbar"));
	}

	Window find(String title) {
		// The list is topmost first, so when titles repeat, the topmost window is returned.
		for (Window w : starter.get_windowarray()) {
			if (w.name.equals(title)) {
				return w;
			}
		}
		return null;
	}

	static List<JDialog> toolbars() {
		ArrayList<JDialog> list = new ArrayList<JDialog>();
		// getWindows also returns hidden windows of this JVM, so only visible dialogs with the
		// toolbar title count.
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			if (w.isVisible() && w instanceof JDialog
					&& "SplitmediaScreenShare:Toolbar".equals(((JDialog) w).getTitle())) {
				list.add((JDialog) w);
			}
		}
		return list;
	}

	/** The visible toolbars as "x,y:first button" */
	static List<String> shown() {
		ArrayList<String> list = new ArrayList<String>();
		for (JDialog d : toolbars()) {
			Component[] c = d.getContentPane().getComponents();
			// The name is taken from the content pane's last component; for example, a toolbar at
			// 445,0 gives "445,0:StopSharing".
			list.add(d.getX() + "," + d.getY() + ":" + c[c.length - 1].getName());
		}
		// Sorting makes the comparison independent of the order that getWindows uses.
		Collections.sort(list);
		return list;
	}

	void waitShown(String... expected) throws InterruptedException {
		// Copied because List.of is immutable and cannot be sorted.
		List<String> want = new ArrayList<String>(List.of(expected));
		Collections.sort(want);
		// a moved toolbar is hidden for a pass right after it is placed, so the state that matched
		// is the one asserted
		List<String> seen = new ArrayList<String>();
		// The result of poll is ignored: on a timeout the last state seen is asserted, so the
		// failure shows what was actually on screen.
		poll(() -> {
			seen.clear();
			seen.addAll(shown());
			return seen.equals(want);
		});
		assertEquals(want, seen);
	}

	static List<String> names(JPopupMenu pop) {
		ArrayList<String> list = new ArrayList<String>();
		for (Component c : pop.getComponents()) {
			// An unnamed component, such as a separator, shows as "null", and a disabled one gets
			// the " (off)" suffix.
			list.add(c.getName() + (c.isEnabled() ? "" : " (off)"));
		}
		return list;
	}

	static JPopupMenu openMenu() {
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		// While a popup is open, it is the first element of the selected path; an empty path means
		// that no menu is open.
		return path.length > 0 ? (JPopupMenu) path[0] : null;
	}

	@Test
	public void windowListGroupsWindowsByApplication() throws Exception {
		long a = open("Alpha", 100, 100, 400, 300);
		long c = clock("xclock", "150x150+600+50");
		long b = open("Beta", 300, 300, 400, 300);
		int pid = (int) ProcessHandle.current().pid();

		// Entries are split on "|JSC|". Both frames of this JVM come before xclock even though
		// xclock opened between them, topmost (Beta) first. The fields are id, pid, bounds,
		// visibility, state, " : " with the title, and the program path.
		String[] list = starter.getSortedWindowsList().split("\\|JSC\\|");
		assertEquals(b + "," + pid + ",300,300,400,300,true,Normal, : Beta," + JAVA, list[0]);
		assertEquals(a + "," + pid + ",100,100,400,300,true,Normal, : Alpha," + JAVA, list[1]);
		assertEquals(c + "," + xclock.pid() + ",600,50,150,150,true,Normal, : xclock,/usr/bin/xclock", list[2]);
	}

	@Test
	public void applicationListNamesEachProgramOnceWithItsIcon() throws Exception {
		open("Alpha", 100, 100, 400, 300);
		open("Beta", 300, 300, 400, 300);
		clock("xclock", "150x150+600+50");

		// Each program appears once as its path followed by a base64 PNG; the xclock entry comes
		// first.
		String[] apps = starter.getApplicationsList().split("\\|JSC\\|");
		assertEquals(2, apps.length);
		assertTrue(apps[0].startsWith("/usr/bin/xclock,iVBORw0KGgo"));
		assertTrue(apps[1].startsWith(JAVA + ",iVBORw0KGgo"));
		// Exactly two fields means that nothing is appended after the icon.
		assertEquals(2, apps[1].split(",").length);
	}

	@Test
	public void screenShareCentresTheStopToolbarOverTheSharedArea() throws Exception {
		// The toolbar is 110 wide and centred on the area: 100 + 800/2 - 55 = 445.
		starter.start_streaming("vsrc:screen:100,50,800,600");
		waitShown("445,0:StopSharing");
		starter.stop_streaming();
		waitShown();

		// no rectangle: the whole desktop; one outside the desktop: at its own top
		starter.start_streaming("vsrc:screen");
		waitShown((WIDTH - 110) / 2 + ",0:StopSharing");
		starter.stop_streaming();
		starter.start_streaming("vsrc:screen:" + WIDTH + ",300,800,600");
		// An area that starts at x = WIDTH gives WIDTH + 400 - 55 = WIDTH + 345, at the area's own
		// top of 300.
		waitShown(WIDTH + 345 + ",300:StopSharing");
	}

	@Test
	public void applicationShareTakesWindowsOutAndBringsThemBack() throws Exception {
		long a = open("Alpha", 100, 100, 600, 150);
		open("Beta", 100, 400, 600, 150);
		// Escapes backslash, "&" and "%" (see settingsAndHelpers), so the path can sit inside an
		// "&"-joined filter.
		String pimg = starter.encodePImagePath(JAVA);
		starter.start_streaming("vproc:WindowCapture&pimg:" + pimg);
		waitShown("470,103:StopSharing", "470,403:StopSharing");

		// Taking a window out turns its button to StartSharing and adds "&wndhide:" with its id to
		// the filter; putting it back sends the filter without that field.
		starter.stopSharingThisWindow(a + "");
		waitShown("470,103:StartSharing", "470,403:StopSharing");
		assertEquals("&pimg:" + pimg + "&wndhide:" + a, starter.updates.get(0));

		starter.startSharingThisWindow(a + "");
		waitShown("470,103:StopSharing", "470,403:StopSharing");
		assertEquals("&pimg:" + pimg, starter.updates.get(1));
	}

	@Test
	public void windowShareFollowsTheForegroundWindow() throws Exception {
		long b = clock("Beta", "600x150+100+400"); // so only Alpha, shown last, takes the focus
		long a = open("Alpha", 100, 100, 600, 150);
		starter.start_streaming("vproc:WindowCapture&mode:window");
		// Before any window is chosen, only the foreground window, Alpha, gets a toolbar, and that
		// toolbar offers StartSharing.
		waitShown("200,103:StartSharing");

		starter.startSharingThisWindow(a + "");
		waitShown("470,103:StopSharing");
		toolbarHasFocus();
		// When the focus moves to Beta, a StartSharing toolbar follows it, while Alpha keeps its
		// StopSharing toolbar.
		NativeApi.getNativeApi().set_ForegroundWindow(find("Beta"));
		waitShown("200,403:StartSharing", "470,103:StopSharing");
		starter.startSharingThisWindow(b + "");
		waitShown("470,103:StopSharing", "470,403:StopSharing");

		starter.stopSharingThisWindow(a + "");
		waitShown("470,403:StopSharing");
		// The filter grows from a, to a and b, to b alone with a hidden.
		assertEquals(List.of("&wnd:" + a + "&mode:window", "&wnd:" + a + "," + b + "&mode:window",
				"&wnd:" + b + "&wndhide:" + a + "&mode:window"), starter.updates);
	}

	@Test
	public void nameShareSelectsWindowsByTitle() throws Exception {
		open("Alpha", 100, 100, 600, 150);
		open("Beta", 100, 400, 600, 150);
		starter.start_streaming("vproc:WindowCapture&name:Beta");
		waitShown("470,403:StopSharing");
	}

	@Test
	public void toolbarStaysInTheWidestFreePartOfItsStrip() throws Exception {
		// Alpha's strip runs from x=250 to 780 at y=103
		open("Alpha", 100, 100, 800, 300);
		starter.start_streaming("vproc:WindowCapture&name:Alpha");
		// With the whole strip free, the 110-wide toolbar sits at 670, so its right edge is at
		// 780.
		waitShown("670,103:StopSharing");
		open("Over", 400, 50, 100, 100); // frees 250-400 and 500-780
		// The free parts are 150 and 280 wide; the toolbar stays at 670, where 110 pixels still
		// fit.
		waitShown("670,103:StopSharing");
		opened.get(1).setBounds(650, 50, 100, 100); // frees 250-650 and 750-780
		// The free parts are 400 and 30 wide; 670-780 is covered, so the toolbar moves to 250, the
		// start of the 400-wide part.
		waitShown("250,103:StopSharing");
		opened.get(1).setBounds(200, 50, 700, 100); // nothing free
		waitShown();
		opened.get(1).setBounds(200, 50, 400, 100); // frees 600-780
		waitShown("670,103:StopSharing");
	}

	@Test
	public void toolbarButtonsSendEventsAndSwapImages() throws Exception {
		starter.start_streaming("vsrc:screen:100,50,800,600");
		waitShown("445,0:StopSharing");
		// The content pane's second component is the stop button whose icon is checked.
		JLabel stop = (JLabel) toolbars().get(0).getContentPane().getComponent(1);
		Robot robot = new Robot();
		// x = 485 falls inside the toolbar, which spans 445 to 555.
		robot.mouseMove(485, 10);
		// The red value that color reads tells the icons apart: 232 while hovered, 160 while
		// pressed, and 208 after the pointer leaves.
		waitFor(() -> color(stop.getIcon()) == 232);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> color(stop.getIcon()) == 160);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> color(stop.getIcon()) == 232);
		robot.mouseMove(485, 300);
		// The count is also awaited, because the Exited event can arrive after the icon has
		// changed.
		waitFor(() -> color(stop.getIcon()) == 208 && starter.events.size() == 5);
		assertEquals(List.of("SkinButton Entered|StopSharing|0", "SkinButton Pressed|StopSharing|0",
				"SkinButton Released|StopSharing|0", "SkinButton Clicked|StopSharing|0",
				"SkinButton Exited|StopSharing|0"), starter.events);
	}

	static int color(Icon icon) {
		BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
				BufferedImage.TYPE_INT_RGB);
		icon.paintIcon(null, img.getGraphics(), 0, 0);
		// The image is identified by a single pixel, at 4,4.
		return new Color(img.getRGB(4, 4)).getRed();
	}

	@Test
	public void popupMenuSendsItsItemsAndGreysThemOut() throws Exception {
		starter.start_streaming("vsrc:screen:100,50,800,600");
		waitShown("445,0:StopSharing");
		starter.showPopupMenu("Menu", "0");
		waitFor(() -> openMenu() != null);
		JPopupMenu pop = openMenu();
		// The menu shows StopSharing, a separator, and StopRemoteControl greyed out while remote
		// control is off.
		assertEquals(List.of("StopSharing", "null", "StopRemoteControl (off)"), names(pop));
		((JMenuItem) pop.getComponent(0)).doClick();
		assertEquals(List.of("MenuItem Clicked|StopSharing|0"), starter.events);

		starter.setPopupMenuItemEnabled("StopSharing", false);
		assertEquals("StopSharing (off)", names(pop).get(0));
		starter.stop_streaming();
		starter.start_streaming("vsrc:screen:100,50,800,600");
		waitShown("445,0:StopSharing");
		starter.showPopupMenu("Menu", "0");
		// Waits for a different popup instance, so the check reads the menu that was built again
		// for the new share.
		waitFor(() -> openMenu() != pop && openMenu() != null);
		// The disabled state survives stopping and restarting the share.
		assertEquals("StopSharing (off)", names(openMenu()).get(0));
	}

	@Test
	public void remoteControlEnablesItsMenuItem() throws Exception {
		starter.start_streaming("vsrc:screen:100,50,800,600");
		waitShown("445,0:StopSharing");
		// Type "1" turns remote control on, which enables the menu item; stopRemoteControl greys
		// it again in the same open menu.
		starter.capture_setRemoteControl("0", "1");
		starter.showPopupMenu("Menu", "0");
		waitFor(() -> openMenu() != null);
		assertEquals("StopRemoteControl", names(openMenu()).get(2));
		starter.stopRemoteControl();
		assertEquals("StopRemoteControl (off)", names(openMenu()).get(2));

		// name share builds its toolbars with a menu too
		starter.stop_streaming();
		open("Alpha", 100, 100, 600, 150);
		starter.start_streaming("vproc:WindowCapture&name:Alpha");
		waitShown("470,103:StopSharing");
		// No assertion follows: this part passes as long as the call returns without an exception
		// while the name-share toolbars exist.
		starter.capture_setRemoteControl("0", "1");
	}

	@Test
	public void toolbarsTurnOffAndOnWithANewFilter() throws Exception {
		open("Alpha", 100, 100, 600, 150);
		open("Beta", 100, 400, 600, 150);
		starter.start_streaming("vproc:WindowCapture&pimg:" + starter.encodePImagePath(JAVA));
		waitShown("470,103:StopSharing", "470,403:StopSharing");
		starter.update_postproc_video("0", "vproc:WindowCapture:off");
		waitShown();
		// The second check after 200 ms confirms that the toolbars stay hidden rather than being
		// rebuilt.
		Thread.sleep(200);
		waitShown();
		// ":on" with a new filter brings toolbars back, only for the windows that the filter now
		// selects.
		starter.update_postproc_video("0", "vproc:WindowCapture:on&name:Beta");
		waitShown("470,403:StopSharing");
	}

	@Test
	public void consoleGetsNoToolbarAndComesToTheFront() throws Exception {
		clock("Host Console", "600x150+100+400"); // the host's console is another program's window
		open("Alpha", 100, 100, 600, 150);
		// The test expects the window titled "Host Console" to get no toolbar and, once
		// activateConsole is called, to end up in front.
		starter.setConsoleName("Console");
		starter.start_streaming("vproc:WindowCapture&mode:window");
		waitShown("200,103:StartSharing");
		// Java may still pass the focus among its own windows after a toolbar shows or hides
		waitFor(() -> {
			starter.activateConsole();
			return toolbars().isEmpty()
					&& "Host Console".equals(NativeApi.getNativeApi().get_ForegroundWindow().name);
		});
		// Topmost-first order puts the console first among the visible windows.
		assertEquals("Host Console", starter.get_visiblewindowarray()[0].name);
	}

	@Test
	public void settingsAndHelpers() {
		starter.setScreenSharePageURL("http://localhost/s/");
		starter.setStreamName("abc");
		// The page is the URL followed directly by the stream name.
		assertEquals("http://localhost/s/abc", starter.getScreenSharePage());
		assertEquals("a%5cb%26c%25", starter.encodePImagePath("a\\b&c%"));
		assertTrue(starter.getRandomString(12).matches("[0-9A-Za-z]{12}"));

		// a program path without the system's extension names the program all the same
		String os = System.getProperty("os.name");
		// os.name is changed so that getImageName applies Windows path rules; the finally block
		// restores it for the tests that follow.
		System.setProperty("os.name", "Windows 10");
		try {
			assertEquals("tool", starter.getImageName("C:\\bin\\tool.exe"));
			assertEquals("tool", starter.getImageName("C:\\bin\\tool"));
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	public void toolbarConfigurationIsReplacedForToolbarsBuiltLater() throws Exception {
		String xml = "<T><Panel name='P' size='50,30'><Label name='L' pos='0,0,50,30'/>"
				+ "<SkinButton name='Go' pos='0,0,50,30' text='Go'/></Panel>"
				+ "<PopupMenu><MenuItem name='M' text='M' mode='screen'/><Other mode='screen'/></PopupMenu></T>";
		starter.setStopToolbarConfig(xml);
		assertEquals(xml, starter.getStopToolbarConfig());
		// The test expects three entries built from this configuration.
		assertEquals(3, starter.componentlist_stop.size());
		starter.start_streaming("vsrc:screen:0,0,100,100");
		// The Panel is 50 wide, so on a 100-wide area it is centred at 50 - 25 = 25.
		waitShown("25,0:L");
		// Only the MenuItem element becomes a menu item; the Other element adds nothing.
		assertEquals(List.of("M"), names(starter.createPopupMenu(starter.menuitemlist_stop)));

		// Loading from a resource path replaces the inline configuration; the default contains
		// StopRemoteControl.
		starter.setStopToolbarConfigPath("/res/toolbar_stop.xml");
		assertTrue(starter.getStopToolbarConfig().contains("StopRemoteControl"));
	}

	@Test
	public void parseParamChoosesTheModeInOrder() throws Exception {
		// The expected modes show an order of precedence regardless of where the fields appear:
		// pimg wins over mode:window, mode:window wins over name, and name alone gives name mode.
		String[] params = { "vsrc:screen", "vproc:WindowCapture&mode:window&name:x&pimg:y",
				"vproc:WindowCapture&name:x&mode:window", "vproc:WindowCapture&name:x" };
		int[] modes = { CToolkitSWStarter.MODE_SCREEN, CToolkitSWStarter.MODE_APP,
				CToolkitSWStarter.MODE_WINDOW, CToolkitSWStarter.MODE_NAME };
		for (int i = 0; i < params.length; i++) {
			starter.start_streaming(params[i]);
			assertEquals(modes[i], starter.getShareMode());
			Thread.sleep(100);
			starter.stop_streaming();
		}

		// ":off" in the vproc starts the share with its toolbars hidden
		open("Alpha", 100, 100, 600, 150);
		starter.start_streaming("vproc:WindowCapture:off&name:Alpha");
		Thread.sleep(300);
		// ":off" here means that no toolbar appears even though Alpha matches the filter.
		waitShown();
	}

	@Test
	public void menusHoldTheItemsOfTheCurrentMode() {
		starter.setShareMode(CToolkitSWStarter.MODE_SCREEN);
		assertEquals(List.of("StopSharing", "null", "StopRemoteControl (off)"),
				names(starter.createPopupMenu(starter.menuitemlist_stop)));
		starter.setShareMode(CToolkitSWStarter.MODE_APP);
		assertEquals(List.of("StopSharingThisWindow", "StopSharing", "null", "StopRemoteControl (off)"),
				names(starter.createPopupMenu(starter.menuitemlist_stop)));
		assertEquals(List.of("ShareThisWindow", "null", "ShareAllWindows"),
				names(starter.createPopupMenu(starter.menuitemlist_start)));
		starter.setShareMode(CToolkitSWStarter.MODE_NAME);
		// Name mode has an empty stop menu.
		assertEquals(List.of(), names(starter.createPopupMenu(starter.menuitemlist_stop)));
	}
}
