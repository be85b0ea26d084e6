/*
 * Fixed base directory for HTML files, as a Windows path.
 */
package com.prirelor.tool;

public class Constant {
	public final static String EBAY_HTML_PATH = "C:/HTML/";
}
