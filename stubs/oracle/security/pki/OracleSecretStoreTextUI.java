/*
 * Stand-in for the external wallet tool that ORAchkManager runs in a JVM of its own. It takes
 * -wrl DIR, then -list, -viewEntry KEY or -createEntry KEY VALUE, then -nologo, and keeps the
 * entries in the plain file entries.properties in DIR, across runs.
 */
package oracle.security.pki;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class OracleSecretStoreTextUI {

    public static void main(String[] args) throws IOException {
        List<String> options = Arrays.asList(args);
        Path file = Path.of(args[options.indexOf("-wrl") + 1], "entries.properties");
        Properties entries = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                entries.load(reader);
            }
        }
        if (options.contains("-list")) {
            entries.stringPropertyNames().forEach(System.out::println);
        }
        int view = options.indexOf("-viewEntry");
        if (view >= 0) {
            String key = args[view + 1];
            String value = entries.getProperty(key);
            System.out.println(value == null ? "No entry found for " + key : key + "=" + value);
        }
        int create = options.indexOf("-createEntry");
        if (create >= 0) {
            entries.setProperty(args[create + 1], args[create + 2]);
            try (Writer writer = Files.newBufferedWriter(file)) {
                entries.store(writer, null);
            }
        }
    }
}
