/*
 * Starts the REST host once on a free port for all tests and sends GET requests to the plug-in's
 * routes under /ords/tfaml/orachk/, checking the answers and the wallet entries they leave. Each
 * test starts from an empty wallet because the wallet file is deleted first. Files written into
 * the host folder through file() or zip() are listed and deleted after the test.
 * ORAchkManager.getWallet and setWallet read and seed entries directly, so a test can prepare job
 * states or collection paths that the servlet then reports.
 */
package oracle.orachk.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.PluginHost;
import oracle.OpenFiles;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Calls the plug-in over HTTP through the host stand-in, from the folder the host runs in
 * (target/ords, the tests' working directory), with the wallet tool stand-in.
 */
class ORAchkServletTest {

    /**
     * The tests' working directory, used as the host folder; lib/jhome.dat and wallet_jars are
     * resolved under it.
     */
    private static final Path ORDS = Path.of(System.getProperty("user.dir"));
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static Server server;
    private final List<Path> files = new ArrayList<>();

    @BeforeAll
    static void startHost() throws Exception {
        server = PluginHost.start(0);
    }

    @AfterAll
    static void stopHost() throws Exception {
        server.stop();
    }

    @BeforeEach
    void emptyWallet() throws IOException {
        // Deleting the wallet file clears every entry the last test left, such as the RUNNING
        // entries seeded by refusesASixthActiveJob.
        Files.deleteIfExists(ORDS.resolve("wallet_jars/entries.properties"));
    }

    @AfterEach
    void removeFiles() throws IOException {
        for (Path file : files) {
            Files.deleteIfExists(file);
        }
    }

    @Test
    void submitsJobsAndAnswersTheirStatus() throws Exception {
        String version = get("version");
        assertTrue(version.contains("\"Status\":\"SUBMITTED\""), version);
        // A submission stores its command under AUTORUN_ID_<id>: the route or the JSON body
        // becomes options, so version gives -v and {"-profile":"dba"} gives -profile dba, each
        // followed by :::.
        assertTrue(ORAchkManager.getWallet("AUTORUN_ID_" + idOf(version)).endsWith(" -v:::"));
        String client = new String(send("start_client", "{\"-profile\":\"dba\"}")).trim();
        assertTrue(ORAchkManager.getWallet("AUTORUN_ID_" + idOf(client)).endsWith(" -profile dba:::"));
        String check = get("check/AB12");
        assertTrue(ORAchkManager.getWallet("AUTORUN_ID_" + idOf(check)).endsWith(" -check AB12:::"));
        assertEquals("[{\"Status\":\"Command submitted is Invalid\"}]", get("nosuchroute"));

        assertEquals("[{\"Msg\":\"Status of " + idOf(check) + " is SUBMITTED\"}]", get("status/" + idOf(check)));
        assertEquals("[{\"Status\":\"Either the ID entered is invalid or the wallet has been purged.\"}]", get("status/NOSUCHID"));
        // Status is looked up as STATUS_ID_<id>, and the id echoed back is HTML-escaped, so A&B
        // comes back as A&amp;B.
        ORAchkManager.setWallet("STATUS_ID_A&B", "RUNNING");
        assertEquals("[{\"Msg\":\"Status of A&amp;B is RUNNING\"}]", get("status/A&B"));
    }

    @Test
    void refusesASixthActiveJob() throws Exception {
        // the scheduler's part: four jobs running and one completed
        for (int i = 0; i < 4; i++) {
            ORAchkManager.setWallet("STATUS_ID_RUN" + i, "RUNNING");
        }
        ORAchkManager.setWallet("STATUS_ID_DONE", "COMPLETED");

        assertTrue(get("version").contains("SUBMITTED"));
        assertEquals("[{\"Status\":\"Max client Job submissions reached. Please wait for the running client jobs to complete.\"}]",
                get("version"));
    }

    @Test
    void showsTfaUploadSettings() throws Exception {
        ORAchkManager.setWallet("RAT_TFA_URL", "tfa-url");
        ORAchkManager.setWallet("RAT_TFA_PASSWORD", "secret");

        // Without a list the route shows URL, USER and PASSWORD in that order, masking the
        // password and naming each missing key; a comma-separated list limits the answer to those
        // keys.
        assertEquals("RAT_TFA_URL = tfa-url<BR>\nRAT_TFA_USER is not set in the wallet <BR>\nRAT_TFA_PASSWORD = ********<BR>",
                get("gettfaupload"));
        assertEquals("RAT_TFA_URL = tfa-url<BR>\nRAT_TFA_USER is not set in the wallet <BR>",
                get("gettfaupload/RAT_TFA_URL,RAT_TFA_USER"));
        assertEquals("A&amp;B is not set in the wallet <BR>", get("gettfaupload/A&B"));
    }

    @Test
    void showsCollections() throws Exception {
        assertEquals("[{\"Msg\":\"There are no collections under ORDS directory.\"}]", get("listcollections"));
        assertEquals("[{\"Msg\":\"There are no Failed collections under ORDS directory.\"}]", get("checktfafaileduploads"));
        assertEquals("[{\"Status\":\"Either the ID entered is invalid or the wallet has been purged.\"}]", get("getinfo/NOSUCHID"));

        // Each zip holds an orachk.txt in which a TFA_UPLOAD_STATUS of 0 marks a failed upload, so
        // only failed.zip appears in the failed list while both zips appear in the full list.
        Path failed = zip("failed.zip", "TFA_UPLOAD_SETUP = 1\nTFA_UPLOAD_STATUS = 0\n");
        Path uploaded = zip("uploaded.zip", "TFA_UPLOAD_SETUP = 1\nTFA_UPLOAD_STATUS = 1\n");
        String list = get("listcollections");
        assertTrue(list.startsWith("List of collections:<BR>") && list.contains(failed + "<BR>") && list.contains(uploaded + "<BR>"), list);
        assertEquals("List of Failed collections:<BR>" + failed + "<BR>", get("checktfafaileduploads"));

        Path info = file("info.txt", "first line\nsecond line\n".getBytes());
        // getinfo reads the file named by COLLECTION_ID_<id> and joins its lines with <BR>.
        ORAchkManager.setWallet("COLLECTION_ID_INFO", info.toString());
        assertEquals("first line<BR>second line<BR>", get("getinfo/INFO"));
        // jhome.dat, the collections and the info file are all closed again
        assertEquals(0, OpenFiles.count(ORDS.toString()));
    }

    @Test
    void downloadsCollections() throws Exception {
        Path zip = zip("collection.zip", "TFA_UPLOAD_SETUP = 0\n");
        // The wallet holds the path without .zip, yet the download answers with the zip's bytes;
        // the HTML report is stored under its full name.
        ORAchkManager.setWallet("COLLECTION_ID_ZIP", zip.toString().replace(".zip", ""));
        assertArrayEquals(Files.readAllBytes(zip), send("download/ZIP", null));

        Path html = file("report.html", "<html>report</html>".getBytes());
        ORAchkManager.setWallet("COLLECTION_ID_HTML", html.toString());
        assertArrayEquals(Files.readAllBytes(html), send("download/HTML", null));

        // Once the zip is gone, the same id gets the purged status instead of bytes.
        Files.delete(zip);
        assertEquals("[{\"Status\":\"The collection corresponding to the ID entered has been purged\"}]", get("download/ZIP"));
    }

    @Test
    void reportsAFailureWhenTheWalletCannotBeUsed() throws Exception {
        Path jhome = ORDS.resolve("lib/jhome.dat");
        // Moving jhome.dat aside makes the wallet unusable; finally moves it back so the other
        // tests, which share this folder, still find it.
        Path aside = Files.move(jhome, ORDS.resolve("lib/jhome.dat.aside"));
        try {
            assertEquals("Failed to run orachk command", get("version"));
        } finally {
            Files.move(aside, jhome);
        }
    }

    private static String get(String route) throws Exception {
        return new String(send(route, null)).trim();
    }

    private static byte[] send(String route, String body) throws Exception {
        // Every route is sent as GET, and a body is attached only when one is given, as
        // start_client needs.
        HttpRequest request = HttpRequest.newBuilder(server.getURI().resolve("/ords/tfaml/orachk/" + route))
                .method("GET", body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body))
                .build();
        return CLIENT.send(request, BodyHandlers.ofByteArray()).body();
    }

    private static String idOf(String answer) {
        // Takes the first "ID":"..." value made of word characters from the JSON answer, and fails
        // the test when there is none.
        Matcher matcher = Pattern.compile("\"ID\":\"(\\w+)\"").matcher(answer);
        assertTrue(matcher.find(), answer);
        return matcher.group(1);
    }

    private Path file(String name, byte[] content) throws IOException {
        Path file = Files.write(ORDS.resolve(name), content);
        files.add(file);
        return file;
    }

    private Path zip(String name, String content) throws IOException {
        // file() creates the empty file and registers it for removal; the zip stream then
        // overwrites it with a single entry, orachk.txt.
        Path zip = file(name, new byte[0]);
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream stream = new ZipOutputStream(out)) {
            stream.putNextEntry(new ZipEntry("orachk.txt"));
            stream.write(content.getBytes());
        }
        return zip;
    }
}
