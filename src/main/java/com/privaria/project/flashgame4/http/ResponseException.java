/*
 * Carries the IO or JSON failure of a Response read as its cause.
 */
package com.privaria.project.flashgame4.http;

public class ResponseException extends Exception {

	public ResponseException(Throwable cause) {
		super(cause);
	}
}
