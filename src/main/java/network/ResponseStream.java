package network;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * The body stream of a relayed OkHttp response. Closing it also closes the response, which hands
 * the connection back to the client's pool.
 */
public final class ResponseStream extends FilterInputStream {
    public final Response response;

    public ResponseStream(Response response, InputStream inputStream) {
        super(inputStream);
        this.response = response;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            response.close();
        }
    }
}
