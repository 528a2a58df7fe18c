/*
 * Stand-in for the capture toolkit's window-capture post-processor, which no registry serves.
 * It selects the windows that a vproc filter names and reports them to its callback; it captures
 * and sends no video.
 */
package com.splitmedia.toolkit.filters;

import java.awt.Rectangle;
import java.util.ArrayList;

import com.splitmedia.toolkit.util.NativeApi;
import com.splitmedia.toolkit.util.NativeApi.Window;

public class CPostprocVideoWindowCapture {
	public interface ICallback {
		void SelectedWindows(WindowExt[] wndext);
	}

	public static class WindowExt {
		public Window window;

		public WindowExt(Window window) {
			this.window = window;
		}
	}

	private ICallback callback;
	private Rectangle panel;

	public CPostprocVideoWindowCapture(ICallback callback) {
		this.callback = callback;
	}

	public void SetPanelParams(Rectangle panel) {
		this.panel = panel;
	}

	/**
	 * Selects the visible top-level windows in rect that vproc names ("&"-joined pimg:path,
	 * wnd:id,id, name:title, less wndhide:id,id), leaving out the toolbars, and hands them to the
	 * callback.
	 */
	public void preprocess(Rectangle rect, long time, String vproc) {
		ArrayList<String> pimages = new ArrayList<String>();
		ArrayList<Long> shown = new ArrayList<Long>();
		ArrayList<Long> hidden = new ArrayList<Long>();
		String name = null;
		String[] parts = vproc.split("&");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].startsWith("pimg:")) {
				pimages.add(parts[i].substring(5).replace("%5c", "\\")
						.replace("%26", "&").replace("%25", "%"));
			} else if (parts[i].startsWith("wnd:")) {
				addIds(parts[i].substring(4), shown);
			} else if (parts[i].startsWith("wndhide:")) {
				addIds(parts[i].substring(8), hidden);
			} else if (parts[i].startsWith("name:")) {
				name = parts[i].substring(5);
			}
		}
		Window[] wnds = NativeApi.getNativeApi().get_Windows();
		ArrayList<WindowExt> selected = new ArrayList<WindowExt>();
		for (int i = 0; i < wnds.length; i++) {
			Window w = wnds[i];
			if (w.visible && rect.intersects(w.rect) && !hidden.contains(w.id)
					&& !w.name.equals("SplitmediaScreenShare:Toolbar")
					&& (pimages.contains(w.pimage) || shown.contains(w.id)
							|| name != null && w.name.contains(name))) {
				selected.add(new WindowExt(w));
			}
		}
		callback.SelectedWindows(selected.toArray(new WindowExt[0]));
	}

	private void addIds(String ids, ArrayList<Long> list) {
		String[] parts = ids.split(",");
		for (int i = 0; i < parts.length; i++) {
			list.add(Long.parseLong(parts[i]));
		}
	}
}
