// Part of the stand-in for Google Play in-app billing: the outcome of a store call.
package com.googleiab.util;

public class IabResult {
	private final boolean success;

	public IabResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}
}
