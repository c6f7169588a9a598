/*
 * Registers the app context and the admob and flurry ids with AppKeys at process start, then sets
 * up ACRA crash reporting and attaches the CPU architecture to every report.
 */
package com.selverel.mfcamera;

import com.selverel.libs.utils.CPUInfo;
import com.selverel.utils.AppKeys;

import greendroid.app.GDApplication;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey="")
public class Application extends GDApplication {
	@Override
	public void onCreate() {
		AppKeys.setContext(this);
		AppKeys.getShared().admobId = "YOUR_ADMOB_ID";
		AppKeys.getShared().flurryId = "YOUR_FLURRY_ID";
		AppKeys.initACRA(this);
		
		ACRA.getErrorReporter().putCustomData("cpu_arch", CPUInfo.getArchitecture());
		
		String arch = CPUInfo.getArchitecture();
		// If no architecture is recognised, the raw CPU info is attached and sent as a silent
		// exception, so a report arrives without crashing the app.
		if (arch == null) {
			// unknown architecture: report the raw cpu info
			String cat = CPUInfo.getCPUCat();
			ACRA.getErrorReporter().putCustomData("proc_cpuinfo", cat);
			RuntimeException e = new RuntimeException(cat);
			ACRA.getErrorReporter().handleSilentException(e);
		}
	}
}
