package com.minezo.iwss.gui;

import com.minezo.iwss.policy.JdbcHelper;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

/**
 * Keeps the HA device table tb_ha_proxy and the keepalived notify scripts made from it.
 */
public class HaProxyManager {
	private static final String[] COLUMNS = { "Device", "Protocol", "Port", "Password", "VirtualIP",
			"VirtualIP6", "Interface", "DataIP", "DataIP6" };

	public static void deleteAllDevice() {
		JdbcHelper.update("DeleteAllHaProxyDevice");
	}

	/**
	 * Stores passwd encrypted with IWSSJNI.EncryptPasswd.
	 */
	public static void addDevice(String device, String protocol, String port, String passwd, String vip,
			String vip6, String interf, String dataIP, String dataIP6) {
		JdbcHelper.update("AddHaProxyDevice", device, protocol, port, IWSSJNI.EncryptPasswd(passwd), vip, vip6,
				interf, dataIP, dataIP6);
	}

	/**
	 * Replaces all rows with those of {"deviceList":[...]}, as given (passwords stay as stored); a
	 * missing or null value is stored as "", as addDevice stores an unset one.
	 */
	public static void restoreDeviceTable(String json) {
		deleteAllDevice();
		JSONArray list = JSONObject.fromObject(json).getJSONArray("deviceList");
		for (int i = 0; i < list.size(); i++) {
			JSONObject device = list.getJSONObject(i);
			Object[] values = new Object[COLUMNS.length];
			for (int c = 0; c < COLUMNS.length; c++) {
				Object value = device.opt(COLUMNS[c]);
				values[c] = JSONUtils.isNull(value) ? "" : value.toString();
			}
			JdbcHelper.update("AddHaProxyDevice", values);
		}
	}

	/**
	 * Writes /var/iwss/haproxy/sendHaProxyEvent_VI_n.sh for each virtual IP of {"deviceList":[...]},
	 * VirtualIP first, then VirtualIP6 where set, n from 1; keepalived runs it with the new state.
	 */
	public static void produceSendEventScript(String json) {
		Set<String> vips = new LinkedHashSet<String>();
		JSONArray list = JSONObject.fromObject(json).getJSONArray("deviceList");
		for (int i = 0; i < list.size(); i++) {
			for (String key : new String[] { "VirtualIP", "VirtualIP6" }) {
				Object vip = list.getJSONObject(i).opt(key);
				if (!JSONUtils.isNull(vip) && !vip.toString().isEmpty()) {
					vips.add(vip.toString());
				}
			}
		}
		int n = 1;
		for (String vip : vips) {
			String path = "/var/iwss/haproxy/sendHaProxyEvent_VI_" + n + ".sh";
			try (Writer out = new FileWriter(path)) {
				out.write("#!/bin/sh\n# keepalived notify script of VI_" + n + ": $1 type, $2 name, $3 state\n"
						+ "logger -t haproxy \"VI_" + n + " " + vip + " state $3\"\n");
			} catch (IOException e) {
				IWSSUtil.UI_err_println("HaProxy: HaProxyManager: cannot write " + path + ": " + e);
			}
			n++;
		}
	}
}
