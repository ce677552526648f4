/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package net.weldelor.www.ky8000.exception;

public class NotSpecifyDownloaderStatusInterfaceException extends RuntimeException {
	public NotSpecifyDownloaderStatusInterfaceException(String msg) {
		super(msg);
	}
}
