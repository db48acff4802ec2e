package com.minezo.iwss.gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the product's ini file, named by the system property iwss.ini (default /etc/iwss/iwss.ini).
 */
public class IWSSInfo {
	private static File iniFile() {
		return new File(System.getProperty("iwss.ini", "/etc/iwss/iwss.ini"));
	}

	/**
	 * @return the value of key in [section], or "" when either is missing
	 */
	public static String GetKeyValue(String section, String key) {
		String current = null;
		try (BufferedReader reader = new BufferedReader(new FileReader(iniFile()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					current = line.substring(1, line.length() - 1).trim();
				} else if (section.equals(current) && line.indexOf('=') > 0
						&& line.substring(0, line.indexOf('=')).trim().equals(key)) {
					return line.substring(line.indexOf('=') + 1).trim();
				}
			}
		} catch (IOException e) {
			IWSSUtil.UI_err_println("IWSSInfo: cannot read " + iniFile() + ": " + e);
		}
		return "";
	}

	/**
	 * Marks that the configuration changed, by touching the flag file beside the ini file.
	 */
	public static void SetChangeFlag() {
		File flag = new File(iniFile().getAbsoluteFile().getParentFile(), "iwss.ini.changed");
		try {
			if (!flag.createNewFile()) {
				flag.setLastModified(System.currentTimeMillis());
			}
		} catch (IOException e) {
			IWSSUtil.UI_err_println("IWSSInfo: cannot set change flag " + flag + ": " + e);
		}
	}
}
