// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An object's content; abort() drops the rest of it unread.
 */
public class AutoAbortInputStream extends FilterInputStream {
    public AutoAbortInputStream(InputStream in) {
        super(in);
    }

    public void abort() throws IOException {
        in.close();
    }
}
