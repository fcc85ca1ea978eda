package com.dalbelix.connect;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

/**
 * Collection of practical Streams utilities.
 */
public final class MyStreams {
    
    /* Make this class non-instantiable, but also non-inheritable. */
    private MyStreams(){}
    
    /**
     * Read the given number of bytes from the stream into the
     * given array, returning the actual number of bytes read. If the
     * stream ends before reading any bytes, the function returns 0.
     *
     * @param in InputStream to be read
     * @param buffer Buffer into which bytes are read
     * @param start Offset in the buffer at which to start writing
     * @param minLen Number of bytes to read
     *
     * @return Total number of bytes read
     */
    public static int reliableRead(InputStream in, byte [] buffer, 
    							   int start, int minLen)
        throws IOException
    {
        assert(in != null);
        assert(buffer != null);
        assert(minLen >= 0);
        assert(buffer.length >= minLen);
        
        int totalRead = 0;
        // read() may return fewer bytes than asked, so the loop repeats until minLen bytes arrive
        // or the stream ends. A minLen of 0 returns 0 at once.
        while(totalRead < minLen) {
            int read = in.read(buffer, start + totalRead, minLen - totalRead);
            // End of stream before any byte returns 0. End of stream mid-way returns the partial
            // count; with minLen 4, 2 bytes then EOF gives 2.
            if (-1 == read) {
                if (totalRead != 0) {
                    // Premature end of stream.
                    break;
                }
                return 0;
            }
            totalRead += read;
        }
    
        return totalRead;
    }
    
    /**
     * Read the exact number of bytes from the stream into the
     * given array. There is no guarantee that if the number of bytes
     * read is lower than the buffer length that this was caused by
     * an error.
     *
     * @param in InputStream to be read
     * @param buffer Buffer into which bytes are read
     *
     * @return Total number of bytes read
     */
    public static int reliableRead(InputStream in, byte [] buffer)
            throws IOException {
        return reliableRead(in, buffer, 0, buffer.length);
    }
    
    /**
     * Reads a 4 byte integer (in big-endian order) from the given input
     * stream and returns its value. If insufficient data is present in 
     * the stream, the function returns an empty option.
     *
     * @param in InputStream to be read
     *
     * @return Optional<Integer> containing integer read or
     * empty if insufficient data is available
     */
    public static Optional<Integer> readInt(InputStream in)
            throws IOException {
        byte [] buffer = new byte[4];
        // A clean end of stream and a partial read both give empty.
        if (reliableRead(in, buffer) < 4) {
            return Optional.empty();
        }
        // Big-endian: bytes 00 00 01 00 give 256.
        return Optional.of(Ints.fromByteArray(buffer));
    }
    

}
