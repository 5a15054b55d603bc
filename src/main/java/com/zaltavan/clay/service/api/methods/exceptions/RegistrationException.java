/*
 * ApiError subclass for registration calls, carrying the method, a message and a numeric code such
 * as CODE_TOO_YOUNG.
 */
package com.zaltavan.clay.service.api.methods.exceptions;

import com.zaltavan.clay.service.api.methods.ApiMethod;

public class RegistrationException extends ApiMethod.ApiError {
	private static final long serialVersionUID = -5634381195159540785L;
	public static int CODE_TOO_YOUNG = 0;

	public RegistrationException(ApiMethod method, String detailMessage,
			int errorCode) {
		super(method, detailMessage, errorCode);
	}

}
