/*
 * Stand-in for the capture toolkit's native window API, which no registry serves: the desktop's
 * top-level windows, read from X11 through JNA. No window manager runs under Xvfb, so the
 * top-level windows are the root window's children.
 */
package com.splitmedia.toolkit.util;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

public class NativeApi {
	private interface XLib extends X11 {
		XLib INSTANCE = Native.load("X11", XLib.class);

		int XGetInputFocus(Display display, WindowByReference focus,
				IntByReference revert);

		int XSetInputFocus(Display display, X11.Window focus, int revert,
				NativeLong time);
	}

	public static class Window {
		public enum WindowState {
			Normal, Minimized
		}

		public long id = 0;
		public int pid = 0;
		public String name = "";
		public String pimage = "";
		public Rectangle rect = new Rectangle();
		public boolean visible = false;
		public WindowState state = WindowState.Normal;
	}

	private static NativeApi nativeApi;

	private XLib x11 = XLib.INSTANCE;
	private X11.Display display;
	private X11.Window root;
	private X11.Atom pidAtom;

	private NativeApi() {
		// AWT's X error handler is installed first, so an error on a window that has just gone
		// away is ignored rather than ending the process.
		Toolkit.getDefaultToolkit();
		display = x11.XOpenDisplay(null);
		root = x11.XDefaultRootWindow(display);
		pidAtom = x11.XInternAtom(display, "_NET_WM_PID", false);
	}

	public static synchronized NativeApi getNativeApi() {
		if (nativeApi == null) {
			nativeApi = new NativeApi();
		}
		return nativeApi;
	}

	/**
	 * @return every top-level window, topmost first
	 */
	public synchronized Window[] get_Windows() {
		X11.WindowByReference parent = new X11.WindowByReference();
		long[] ids = queryTree(root, parent);
		Window[] wnds = new Window[ids.length];
		// XQueryTree lists the children bottom first.
		for (int i = 0; i < ids.length; i++) {
			wnds[ids.length - 1 - i] = getWindow(ids[i]);
		}
		return wnds;
	}

	/**
	 * @return the top-level window that holds the input focus, or the topmost visible one when
	 *         the focus is on the root or nowhere
	 */
	public synchronized Window get_ForegroundWindow() {
		X11.WindowByReference focus = new X11.WindowByReference();
		x11.XGetInputFocus(display, focus, new IntByReference());
		long id = focus.getValue() == null ? 0 : focus.getValue().longValue();
		X11.WindowByReference parent = new X11.WindowByReference();
		while (id != 0 && id != root.longValue()) {
			if (queryTree(new X11.Window(id), parent) == null
					|| parent.getValue().longValue() == root.longValue()) {
				break;
			}
			id = parent.getValue().longValue();
		}
		Window[] wnds = get_Windows();
		for (int i = 0; i < wnds.length; i++) {
			if (wnds[i].id == id) {
				return wnds[i];
			}
		}
		for (int i = 0; i < wnds.length; i++) {
			if (wnds[i].visible) {
				return wnds[i];
			}
		}
		return new Window();
	}

	public synchronized void set_ForegroundWindow(Window wnd) {
		X11.Window w = new X11.Window(wnd.id);
		x11.XRaiseWindow(display, w);
		x11.XSetInputFocus(display, w, X11.RevertToParent, new NativeLong(X11.CurrentTime));
		x11.XSync(display, false);
	}

	/**
	 * @return the children of w, bottom first, or null when w is gone
	 */
	private long[] queryTree(X11.Window w, X11.WindowByReference parent) {
		PointerByReference children = new PointerByReference();
		IntByReference count = new IntByReference();
		if (x11.XQueryTree(display, w, new X11.WindowByReference(), parent,
				children, count) == 0) {
			return null;
		}
		long[] ids = new long[count.getValue()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = children.getValue().getNativeLong(i * NativeLong.SIZE)
					.longValue();
		}
		if (children.getValue() != null) {
			x11.XFree(children.getValue());
		}
		return ids;
	}

	private Window getWindow(long id) {
		Window wnd = new Window();
		wnd.id = id;
		X11.Window w = new X11.Window(id);
		X11.XWindowAttributes attr = new X11.XWindowAttributes();
		if (x11.XGetWindowAttributes(display, w, attr) == 0) {
			return wnd;
		}
		wnd.rect = new Rectangle(attr.x, attr.y, attr.width, attr.height);
		wnd.visible = attr.map_state == X11.IsViewable;
		wnd.state = wnd.visible ? Window.WindowState.Normal
				: Window.WindowState.Minimized;

		PointerByReference name = new PointerByReference();
		if (x11.XFetchName(display, w, name) != 0 && name.getValue() != null) {
			wnd.name = name.getValue().getString(0);
			x11.XFree(name.getValue());
		}

		X11.AtomByReference type = new X11.AtomByReference();
		IntByReference format = new IntByReference();
		NativeLongByReference items = new NativeLongByReference();
		NativeLongByReference after = new NativeLongByReference();
		PointerByReference prop = new PointerByReference();
		if (x11.XGetWindowProperty(display, w, pidAtom, new NativeLong(0),
				new NativeLong(1), false, X11.XA_CARDINAL, type, format, items,
				after, prop) == X11.Success && prop.getValue() != null) {
			Pointer p = prop.getValue();
			if (items.getValue().longValue() == 1) {
				wnd.pid = p.getNativeLong(0).intValue();
			}
			x11.XFree(p);
		}
		if (wnd.pid > 0) {
			try {
				wnd.pimage = Files.readSymbolicLink(
						Paths.get("/proc/" + wnd.pid + "/exe")).toString();
			} catch (IOException e) {
				wnd.pimage = "";
			}
		}
		return wnd;
	}
}
