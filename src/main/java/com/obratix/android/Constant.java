/*
 * Supplies fixed SDK identity values, namely name, version strings and platform and type codes,
 * through the IConstant getters. ObraTixLoader installs an instance of it as the default, then
 * tries to replace it with one loaded from a jar.
 */
package com.obratix.android;

import com.obratix.android.dynamic.IConstant;

public class Constant implements IConstant {
	
	public final String SDK_NAME = "ObraTix";

	public final boolean isBiliSDK = true;
	
	public final String SDK_Version = "1.5.0";
	
	public final String version = "v0.1";
	
	public final String PLATFORM = "3";
	public final String TYPE = "1";

	@Override
	public String getSDK_NAME() {
		return SDK_NAME;
	}

	@Override
	public boolean isBiliSDK() {
		return isBiliSDK;
	}

	@Override
	public String getSDK_Version() {
		return SDK_Version;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getPLATFORM() {
		return PLATFORM;
	}

	@Override
	public String getTYPE() {
		return TYPE;
	}
	
	
}
