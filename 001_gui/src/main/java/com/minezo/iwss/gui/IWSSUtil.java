package com.minezo.iwss.gui;

public class IWSSUtil {
	public static void UI_out_println(String line) {
		System.out.println(line);
	}

	public static void UI_err_println(String line) {
		System.err.println(line);
	}

	/**
	 * Runs cmd with /bin/sh -c and waits for it; the exit code is printed, not returned.
	 */
	public static void exeUihelperCmd(String desc, String cmd) {
		try {
			Process proc = new ProcessBuilder("/bin/sh", "-c", cmd).inheritIO().start();
			UI_out_println(desc + ": exit code " + proc.waitFor());
		} catch (Exception e) {
			UI_err_println(desc + ": " + e);
		}
	}
}
