/* Stand-in for the host platform kernel's checked exception (stubs/, not the real platform). */
package matrix.util;

public class MatrixException extends Exception {
	private static final long serialVersionUID = 1L;

	public MatrixException() {
		super();
	}

	public MatrixException(String message) {
		super(message);
	}
}
