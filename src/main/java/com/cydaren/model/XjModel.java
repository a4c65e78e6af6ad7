/*
 * Holds the error code and message that server replies share; errorCode is compared with 0 before
 * the rest of a reply is trusted.
 */
package com.cydaren.model;

/**
 * Base of the models parsed from server JSON: errorCode 0 means success.
 */
public class XjModel {
	private long errorCode;
	private String errorMessage;

	public long getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
