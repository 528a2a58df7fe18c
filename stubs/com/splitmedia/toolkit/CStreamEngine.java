/*
 * Stand-in for the capture toolkit's native stream engine (screen capture, encoding and RTMP
 * publishing), which no registry serves. It keeps each running stream's parameters and the
 * remote-control state; it captures and sends no video.
 */
package com.splitmedia.toolkit;

import java.util.HashMap;

public class CStreamEngine {
	private HashMap<String, String> streams = new HashMap<String, String>();
	private boolean remoteControl = false;

	public synchronized void start_streaming(String num, String param) {
		streams.put(num, param);
	}

	public synchronized void stop_streaming(String id) {
		streams.remove(id);
	}

	/**
	 * Replaces the vproc section (sections are separated by a backslash) of a running stream; a
	 * param that starts with "&" keeps the section's "vproc:..." head and replaces its filter.
	 */
	public synchronized void update_postproc_video(String num, String param) {
		String current = streams.get(num);
		if (current == null) {
			return;
		}
		String[] parts = current.split("\\\\");
		String updated = "";
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].contains("vproc")) {
				parts[i] = param.startsWith("&") ? parts[i].split("&")[0] + param
						: param;
			}
			updated += (i == 0 ? "" : "\\") + parts[i];
		}
		streams.put(num, updated);
	}

	public synchronized void capture_setRemoteControl(String id, String type) {
		if (type.equals("0")) {
			remoteControl = false;
		} else if (type.equals("1")) {
			remoteControl = true;
		}
	}
}
