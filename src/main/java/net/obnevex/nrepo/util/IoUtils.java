/*
 * Stream helpers for the servlet layer: character and byte copying with a buffer size chosen by
 * the caller, whole-stream reading, SHA-1 hex digests and splitting of slash-separated paths. Both
 * copy methods close their input themselves. They rethrow an IOException handed back by the range
 * copy only after closing, so the input is never left open after a failed read.
 */
package net.obnevex.nrepo.util;

import jakarta.servlet.ServletOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.obnevex.nrepo.MainRepoServlet;

public class IoUtils {



    public static void copy(InputStream is,
                            PrintWriter writer, String encoding, final int input) throws IOException {
        Reader reader = null;
        // Null encoding falls back to the platform default charset.
        if (encoding == null) {
            reader = new InputStreamReader(is);
        } else {
            reader = new InputStreamReader(is, encoding);
        }
        IOException exception = copyRange(reader, writer, input);
        reader.close();
        if (exception != null) {
            throw exception;
        }

    }

    /**
     * Examples: "/a/b" gives "/a", "a/b/" gives "a/b", and both "/a" and "a" give null, because a
     * slash at index 0 or no slash leaves no parent.
     */
    public static String getParentPath(String path) {
        if(path!=null){
            int x=path.lastIndexOf('/');
            if(x<0){
                return null;
            }
            if(x==0){
                return null;
            }
            return path.substring(0,x);
        }
        return  null;
    }
    /**
     * Examples: "/a/b" gives "b", "a/" gives "", and "a" is returned whole.
     */
    public static String getFileName(String path) {
        if(path!=null){
            int x=path.lastIndexOf('/');
            if(x<0){
                return path;
            }
            return path.substring(x+1);
        }
        return  null;
    }


    public static IOException copyRange(Reader reader,
                                        PrintWriter writer, final int input) {
        IOException exception = null;

        // Copy the input stream to the output stream
        char[] buffer = new char[input];
        int len = buffer.length;
        while (true) {
            try{
                len = reader.read(buffer);
                if (len == -1) {
                    break;
                }
                writer.write(buffer, 0, len);

            }catch (IOException e){
                // The exception is returned rather than thrown so the caller can close the reader
                // before rethrowing it.
                exception=e;
                len=-1;
                break;
            }
        }

        return exception;

    }

    public static void copy(InputStream is,
                            ServletOutputStream ostream, final int input) throws IOException {
        // The same size is used for the buffer, and BufferedInputStream rejects a size of zero or
        // less with IllegalArgumentException.
        InputStream istream = new BufferedInputStream(is, input);
        IOException exception = MainRepoServlet.copyRange(istream, ostream, input);
        istream.close();
        if (exception != null) {
            throw exception;
        }

    }

    public static byte[] readFully(InputStream is) throws IOException {
        ByteArrayOutputStream oos=new ByteArrayOutputStream();
        // The whole stream is held in memory, and the stream is left open for the caller.
        byte[] buffer=new byte[1024*1024];
        int r=0;
        while((r=is.read(buffer))!=-1){
            oos.write(buffer,0,r);
        }
        return oos.toByteArray();
    }

    public static int readFully(final InputStream is, final byte[] buf) throws IOException {
        int bytesRead = 0;
        int read;
        // Stops when buf is full or at end of stream, so the result is below buf.length only at
        // end of stream; for example, a 10-byte buf over a 4-byte stream returns 4.
        while (bytesRead < buf.length && (read = is.read(buf, bytesRead, buf.length - bytesRead)) >= 0) {
            bytesRead+=read;
        }
        return bytesRead;
    }

    public static String computeSHA1(byte[] bytes) {
        // A byte array stream cannot fail on read, so this variant only throws if SHA-1 is
        // unavailable.
        return computeSHA1(new ByteArrayInputStream(bytes));
    }

    public static String computeSHA1(InputStream is) {
        try {
            byte[] buf = new byte[4096];
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            int n = 0;
            while (true) {
                n = is.read(buf);
                if (n <= 0) {
                    break;
                }
                digest.update(buf, 0, n);
            }
            // The result is a lowercase hex string of 40 characters.
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException e) {
            // Checked exceptions are wrapped, so callers see only unchecked failures; SHA-1 is
            // required on every Java platform.
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

}
