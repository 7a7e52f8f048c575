import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ChunkReader {
    public final InputStream input;
    public final byte[] chunk = new byte[1024];

    public ChunkReader(InputStream input) {
        this.input = input;
    }

    // Appends the next chunk of the stream to the buffer; -1 at the end of the stream.
    public final int writeTo(ByteArrayOutputStream buffer) throws IOException {
        // A short read is not the end of the stream; only -1 is, so callers loop until they see
        // it.
        int read = input.read(chunk, 0, chunk.length);
        if (read > 0) {
            buffer.write(chunk, 0, read);
        }
        return read;
    }
}
