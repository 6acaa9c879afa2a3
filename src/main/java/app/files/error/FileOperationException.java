/*
 * Checked I/O exception that carries only a message describing a failed file operation.
 */
package app.files.error;

import java.io.IOException;

public final class FileOperationException extends IOException {
    public FileOperationException(String message) {
        super(message);
    }
}
