package oracle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Counts the files this JVM holds open whose path contains the given text, from /proc/self/fd.
 */
public final class OpenFiles {

    public static long count(String path) throws IOException {
        try (Stream<Path> handles = Files.list(Path.of("/proc/self/fd"))) {
            return handles.filter(handle -> {
                try {
                    return Files.readSymbolicLink(handle).toString().contains(path);
                } catch (IOException closed) {
                    return false;
                }
            }).count();
        }
    }
}
