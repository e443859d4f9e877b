/*
 * Compile-time constants for the FPS overlay flag, recording and photo folder names, and the
 * firmware file name.
 */
package com.briviLio;

public class lxConfig {
	//配置
	public static final boolean bShowFpsText		  = false;
	public static final String eRecordFolder		  = "S2 FPV REC"; 
	public static final String ePhotoFolder			  = "S2 FPV PIC";

	public static final String FirmwareName			  = "JL_ACSFC_pk.bfu";
}
