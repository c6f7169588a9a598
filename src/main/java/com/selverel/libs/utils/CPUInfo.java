package com.selverel.libs.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads /proc/cpuinfo and names the CPU architecture found there.
 */
public class CPUInfo {
	/** The text of /proc/cpuinfo, or null if it cannot be read. */
	public static String getCPUCat() {
		try {
			InputStream in = new FileInputStream("/proc/cpuinfo");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * "x86", "armv8", "armv7" or another "armvN" from the "CPU architecture" line; null when the
	 * text names none of them.
	 */
	public static String getArchitecture() {
		String cat = getCPUCat();
		if(cat == null)
			return null;
		String lower = cat.toLowerCase();
		if(lower.contains("vendor_id") || lower.contains("genuineintel") || lower.contains("authenticamd") || lower.contains("x86"))
			return "x86";
		if(lower.contains("aarch64") || lower.contains("armv8"))
			return "armv8";
		// ARM kernels write e.g. "CPU architecture: 8" (or "7", "5TEJ")
		Matcher m = Pattern.compile("cpu architecture\\s*:\\s*(\\d+)").matcher(lower);
		if(m.find())
			return "armv" + m.group(1);
		if(lower.contains("armv7"))
			return "armv7";
		return null;
	}
}
