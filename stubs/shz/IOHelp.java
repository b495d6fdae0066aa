// Stand-in for the shz utility library: only the members this project calls.
package shz;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import shz.p.PRException;

/**
 * Stream helpers. Every IOException is rethrown as PRException.
 */
public final class IOHelp {

    private IOHelp() {
    }

    /**
     * Reads every remaining byte of the stream. The stream is left open.
     */
    public static byte[] read(InputStream is) {
        try {
            return is.readAllBytes();
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * Copies all the reader's text into the writer, then closes the reader and flushes the writer
     * (which stays open).
     */
    public static void read(BufferedReader br, Writer writer) {
        try (br) {
            br.transferTo(writer);
            writer.flush();
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    public static BufferedReader getBr(InputStream is, Charset charset) {
        return new BufferedReader(new InputStreamReader(is, charset));
    }

    /**
     * A UTF-8 writer that creates the file or truncates an existing one.
     */
    public static BufferedWriter getBw(File file) {
        try {
            return Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * Writes each string followed by a line separator, then closes the writer.
     */
    public static void write(BufferedWriter bw, List<String> lines) {
        try (bw) {
            for (String line : lines) {
                bw.write(line);
                bw.newLine();
            }
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }
}
