/*
 * An abstract Throwable keeping a message and cause, plus a handled flag that starts false.
 */
package com.zaltavan.clay.service.api.methods;

abstract class ApiHandleableThrowable extends Throwable {

	private static final long serialVersionUID = -3641817261233951816L;

	private boolean isHandled = false;
	
	public ApiHandleableThrowable(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	/**
	 * The flag is one-way; no method clears it, so isHandled stays true after this call.
	 */
	public void setHandled() {
		isHandled = true;
	}
	
	public boolean isHandled() {
		return isHandled;
	}
	
}
