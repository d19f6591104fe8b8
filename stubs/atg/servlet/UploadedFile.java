/* Stand-in for the ATG Dynamo application server's uploaded file: not the real product. */
package atg.servlet;

import java.io.InputStream;

public interface UploadedFile {
    String getFilename();

    int getFileSize();

    InputStream getInputStream();
}
