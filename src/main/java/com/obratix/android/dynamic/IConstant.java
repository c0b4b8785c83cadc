/*
 * Getters only: each implementation fixes its own name, versions, platform and type values.
 */
package com.obratix.android.dynamic;

/**
 * The SDK's name and versions. Constant implements it, and ObraTixLoader may load another
 * implementation from DExt.jar.
 */
public interface IConstant {

	String getSDK_NAME();

	boolean isBiliSDK();

	String getSDK_Version();

	String getVersion();

	String getPLATFORM();

	String getTYPE();
}
