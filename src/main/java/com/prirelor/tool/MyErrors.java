/*
 * Mutable holder for a success flag and an error text; both start as null until set.
 */
package com.prirelor.tool;

public class MyErrors {
	private Boolean successFlag;
	private String errorStr;

	public Boolean getSuccessFlag() {
		return successFlag;
	}

	public void setSuccessFlag(Boolean successFlag) {
		this.successFlag = successFlag;
	}

	public String getErrorStr() {
		return errorStr;
	}

	public void setErrorStr(String errorStr) {
		this.errorStr = errorStr;
	}
}
