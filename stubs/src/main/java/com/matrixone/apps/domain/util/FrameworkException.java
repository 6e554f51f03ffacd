/* Stand-in for the host platform's framework exception (stubs/, not the real platform). */
package com.matrixone.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException {
	private static final long serialVersionUID = 1L;

	public FrameworkException(String message) {
		super(message);
	}
}
