// Stand-in for the shz utility library: only the members this project calls.
package shz;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import shz.p.PRException;

public final class FileHelp {

    private FileHelp() {
    }

    /**
     * Adds each line of the UTF-8 file, without its line terminator, to lines.
     */
    public static void readString(String path, List<String> lines) {
        try (BufferedReader br = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }
}
