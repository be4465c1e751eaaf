/*
 * Turns each request from ORAchkRequestHandler into wallet and file operations and writes the
 * reply as small JSON or HTML fragments to the response writer. runCommand branches on the type
 * and command it is given. Daemon commands are queued as wallet entries, wallet commands read job
 * status and upload settings back, and any other type serves or lists collection files in the
 * install directory. Every wallet access goes through getWallet, setWallet or getWalletKeyList.
 * Each of these first calls setjavaenv to fill the shared static java and jar paths, then builds
 * an argument list with createWalletcmd and runs it as a separate process through execcmd. unzip,
 * extractFile and readzip work on collection zip archives.
 */
package oracle.orachk.api;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * This class is used to perform actual ORAchk related operations
 * (like managing input JSON data with ORAchk CLI, wallet operations etc.)
 *
 * Methods defined in this class are:
 * runCommand(String,String,String,HttpServletRequest,HttpServletResponse)
 * readzip(String)
 * unzip(String,String)
 * extractFile(ZipInputStream,String)
 * getSaltString()
 * getWallet(String)
 * setWallet(String,String)
 * getWalletKeyList()
 * createWalletcmd(String,String)
 * execcmd(String[])
 * setjavaenv()
 *
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public class ORAchkManager {

    /**
     * We should have jar Names define as final in some config file
     */

    private static String installdir = System.getProperty("user.dir");
    // Wallet operations only start a process when this directory exists; otherwise each wallet
    // method returns a failure message instead.
    private static String WALLET_LOC = installdir + "/wallet_jars";
    // These paths stay null until setjavaenv runs, which is why every wallet method calls it
    // before createWalletcmd builds a command from them.
    private static String PKI_JAR;
    private static String OSDT_CORE_JAR;
    private static String OSDT_CERT_JAR;
    private static String OJMISC_JAR;
    private static String OWM_JAR;
    private static String JAVA_EXE;

    /**
     * This method is used to submit an orachk CLI command (the orachk could be triggered from the UI by user)
     *
     * @param id
     * @param cmd
     * @param type
     * @param request
     * @param response
     */

    public static void runCommand(String id, String cmd, String type, HttpServletRequest request, HttpServletResponse response){

        response.setContentType("text/html");
        try {
            PrintWriter out = response.getWriter();
            // The type is chosen by ORAchkRequestHandler: daemon commands are queued in the
            // wallet, wallet commands read entries back, and anything else serves files from the
            // install directory.
            if (type.equals("daemon")) {
                if (cmd.equals("invalid")) {
                    cmd = "[{\"Status\":\"Command submitted is Invalid\"}]";
                } else {
                    // Counts queued or running jobs by scanning every STATUS_ID_ key and checking
                    // its stored text; at five or more, no new job is accepted.
                    int count = 0;
                    String[] jobList = getWalletKeyList();

                    for (String job : jobList) {
                        if (job.contains("STATUS_ID_")) {
                            String status = getWallet(job);
                            if (status.contains("RUNNING") || status.contains("SUBMITTED")) {
                                count++;
                            }
                        }
                    }

                    if (count >= 5) {
                        cmd = "[{\"Status\":\"Max client Job submissions reached. Please wait for the running client jobs to complete.\"}]";
                    } else {
                        // A new job is two entries sharing one random ID. AUTORUN_ID_ holds the
                        // ID, the schedule fields from gettime and the command, ending in ':::',
                        // while STATUS_ID_ starts as SUBMITTED. With ID X and command ' -v' the
                        // value is 'X:<min hour day month DOW>  -v:::'.
                        String id_val = getSaltString();
                        String status = "SUBMITTED";
                        String AUTORUN_ID = "AUTORUN_ID_" + id_val;
                        String STATUS_ID = "STATUS_ID_" + id_val;
                        String time = gettime();

                        String AUTORUN_ID_VAL = id_val + ":" + time + " " + cmd + ":::";

                        try {
                            setWallet(AUTORUN_ID, AUTORUN_ID_VAL);
                            // Only the status write's result decides the reply; setWallet's own
                            // failure texts contain 'Failed', so that word selects the error
                            // reply.
                            String retVal = setWallet(STATUS_ID, status);
                            if (retVal.contains("Failed")) {
                                cmd = retVal;
                            } else {
                                cmd = "[{\"ID\":\"" + id_val + "\",\"Status\":\"" + status + "\"}]";
                            }
                        } catch (Exception ex) {
                            cmd = "[{\"Status\":\"Job could not be submitted\"}]";
                        }
                    }
                }
                out.println(cmd);
                out.flush();
            } else if (type.equals("wallet")) {
                if (cmd.equals("status")) {
                    // getWallet returns the text after '=' for a found entry and otherwise wraps
                    // the tool output, so the not-found test looks for a phrase inside it. The ID
                    // is escaped because it comes from the request path.
                    String status = getWallet("STATUS_ID_" + id);
                    cmd = "[{\"Msg\":\"Status of " + escapeHtml(id) + " is " + status + "\"}]";
                    if (status.contains("No entry found")) {
                        cmd = "[{\"Status\":\"Either the ID entered is invalid or the wallet has been purged.\"}]";
                    }
                    out.println(cmd);
                    out.flush();
                } else if (cmd.equals("gettfaupload")) {
                    // 'all' asks for the three upload settings; any other ID is a comma-separated
                    // key list, so 'RAT_TFA_URL,RAT_TFA_USER' reads just those two.
                    List<String> list = new ArrayList<>(5);
                    if (id.equals("all")) {
                        list.add("RAT_TFA_URL");
                        list.add("RAT_TFA_USER");
                        list.add("RAT_TFA_PASSWORD");
                    } else {
                        String [] values=id.split(",");
                        for (String details :values) {
                            list.add(details);
                        }
                    }

                    for (String tfa_details : list) {
                        String tfa_detail = getWallet(tfa_details);
                        if (tfa_detail.contains("No entry found")) {
                            out.println(escapeHtml(tfa_details) + " is not set in the wallet <BR>");
                            out.flush();
                        } else if (tfa_detail.contains("Failed to run")) {
                            out.println("[{\"Status\":\"Failed to run the command. Please check if the scheduler is running and is started with -ords option.\"}]");
                            out.flush();
                            break;
                        } else {
                            // The password value is never echoed; a fixed mask is printed in its
                            // place.
                            if (tfa_details.equals("RAT_TFA_PASSWORD")) {
                                tfa_detail = "********";
                                out.println(tfa_details + " = " + tfa_detail + "<BR>");
                            } else {
                                out.println(escapeHtml(tfa_details) + " = " + tfa_detail + "<BR>");
                            }
                            out.flush();
                        }
                    }

                }
            } else {
                if (cmd.equals("download")) {
                    // COLLECTION_ID_ entries hold a file path. Anything not containing 'html' is
                    // treated as a zip base name, so a stored '/dir/coll' is sent as
                    // '/dir/coll.zip'.
                    String status = getWallet("COLLECTION_ID_" + id);
                    if (status.contains("No entry found")) {
                        cmd = "[{\"Status\":\"Either the ID entered is invalid or the wallet has been purged.\"}]";
                        out.println(cmd);
                        out.flush();
                    } else {
                        String file = status.trim();
                        if(!file.contains("html")){
                            file=file+".zip";
                        }
                        // When the send succeeds, sendFile has already written the file and
                        // nothing more is printed; only its notfound and Failed codes are turned
                        // into JSON messages.
                        String ret = ORAchkDownloadManager.sendFile(file, response);
                        if (ret.equals("notfound")) {
                            ret = "[{\"Status\":\"The collection corresponding to the ID entered has been purged\"}]";
                            out.println(ret);
                            out.flush();
                        }
                        if (ret.equals("Failed")) {
                            ret = "[{\"Status\":\"Some error occurred while downloading.\"}]";
                            out.println(ret);
                            out.flush();
                        }
                    }
                } else if (cmd.equals("getinfo")) {
                    String status = getWallet("COLLECTION_ID_" + id);
                    if (status.contains("No entry found")) {
                        cmd = "[{\"Status\":\"Either the ID entered is invalid or the wallet has been purged.\"}]";
                        out.println(cmd);
                        out.flush();
                    } else {
                        String file = status.trim();
                        // The stored path is read line by line and joined with '<BR>' so the text
                        // shows as HTML lines; any read error gives a generic message.
                        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
                            String line = "";

                            String output = "";
                            while ((line = bufferedReader.readLine()) != null) {
                                output += line + "<BR>";
                            }
                            if (file.toLowerCase().contains("checktfaupload")) {
                                //Adding a Msg as entry when the output is from checktfaupload command.
                                output="[{\"Msg\":\"" + output + "\"}]";
                            }
                            out.println(output);
                            out.flush();
                        } catch (Exception ex) {
                            cmd = "[{\"Status\":\"Some error occurred while reading info\"}]";
                            out.println(cmd);
                            out.flush();
                        }
                    }
                } else if (cmd.equals("listcollections")) {
                    // Any regular file in the install directory whose name contains 'zip' anywhere
                    // counts as a collection.
                    File folder = new File(installdir);
                    File[] listOfFiles = folder.listFiles();
                    boolean flag = false;
                    String output = "List of collections:<BR>";
                    for (int i = 0; i < listOfFiles.length; i++) {
                        if (listOfFiles[i].isFile() && listOfFiles[i].getName().contains("zip")) {
                            output += installdir + "/" + listOfFiles[i].getName() + "<BR>";
                            flag = true;
                        }
                    }
                    if (flag == false) {
                        output = "[{\"Msg\":\"There are no collections under ORDS directory.\"}]";
                    }
                    out.println(output);
                    out.flush();
                } else if (cmd.equals("checktfafaileduploads")) {
                    File folder = new File(installdir);
                    File[] listOfFiles = folder.listFiles();
                    int count = 0;
                    int value = 0;
                    String output = "List of Failed collections:<BR>";
                    // Each zip is checked with readzip; an archive that cannot be opened or parsed
                    // counts as not failed, and the scan goes on.
                    for (int i = 0; i < listOfFiles.length; i++) {
                        if (listOfFiles[i].isFile() && listOfFiles[i].getName().contains("zip")) {
                            String zip = installdir + "/" + listOfFiles[i].getName();
                            try {
                                value = readzip(zip);
                                if (value == 1) {
                                    count += value;
                                    output += zip + "<BR>";
                                }
                            } catch (Exception ex) {
                                value = 0;
                            }
                        }
                    }
                    if (count == 0) {
                        output = "[{\"Msg\":\"There are no Failed collections under ORDS directory.\"}]";
                    }
                    out.println(output);
                    out.flush();
                }
            }
        } catch (Exception ex) {
            // Any exception above, including a failing wallet call, ends in this plain-text reply;
            // a second failure while getting the writer is ignored.
            try {
                PrintWriter out = response.getWriter();
                cmd = "Failed to run orachk command\n";
                out.println(cmd);
                out.flush();
            } catch (Exception e) {
                // nothing more can be reported to the client
            }
        }
    }

    /**
     * This method is used to read the zip file for TFA posting
     *
     * @param zippath
     * @return
     * @throws IOException
     */

    public static int readzip(String zippath) throws IOException {
        // Returns 1 for the first entry whose text sets TFA_UPLOAD_SETUP to 1 while
        // TFA_UPLOAD_STATUS stays 0, and 0 when no entry matches.
        try (ZipFile zipFile = new ZipFile(zippath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                // Both flags reset for every entry, so the setup and status lines must be in the
                // same entry to match.
                String setUp = "0";
                String status = "0";
                InputStream stream = zipFile.getInputStream(entries.nextElement());

                try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
                    String inputLine = "";
                    while ((inputLine = in.readLine()) != null) {
                        // The value is the third space-separated token, so 'TFA_UPLOAD_SETUP = 1'
                        // yields '1'. A matching line with fewer tokens throws out of readzip, and
                        // the caller's catch handles it.
                        if (inputLine.contains("TFA_UPLOAD_SETUP"))
                            setUp = inputLine.split(" ")[2];
                        if (inputLine.contains("TFA_UPLOAD_STATUS"))
                            status = inputLine.split(" ")[2];
                    }

                    if (setUp.equals("1") && status.equals("0"))
                        return 1;

                } catch (IOException e) {
                    // An unreadable entry is logged and the scan moves to the next entry.
                    System.err.println("Error: " + e);
                }


            }
            return 0;
        }
    }


    /**
     * This method is used to unzip the archived file (mainly zip) received as input to the API
     *
     * @param zipFilePath
     * @param destDir
     * @throws IOException
     */

    public static void unzip(String zipFilePath, String destDir) throws IOException {
        // mkdir creates only the last directory level, so the parent of destDir must already
        // exist.
        File dir = new File(destDir);
        // create output directory if it doesn't exist
        if (!dir.exists()) dir.mkdir();
        FileInputStream fis;
        fis = new FileInputStream(zipFilePath);
        ZipInputStream zis = new ZipInputStream(fis);
        ZipEntry ze = zis.getNextEntry();
        while (ze != null) {
            String fileName = ze.getName();
            String entryPath = destDir + File.separator + fileName;
            // Each entry name is joined to destDir and checked with isWithinDir, so a name such as
            // '../x' is never written.
            if (!isWithinDir(dir, entryPath)) {
                // skip entries that resolve outside the destination directory
            } else if (!ze.isDirectory()) {
                // extractFile reads the current entry to its end. A failure on one entry is
                // ignored and the loop continues, and directory entries are made with a single
                // mkdir.
                try {
                    extractFile(zis, entryPath);
                } catch (Exception ex) {
                    // skip entries that cannot be extracted
                }
            } else new File(entryPath).mkdir();
            //close this ZipEntry
            zis.closeEntry();
            // getNextEntry returns null after the last entry, which ends the loop.
            ze = zis.getNextEntry();
        }
        //close the zip stream
        zis.close();
        fis.close();
    }

    // Compares canonical paths, which resolve '..' and links. The trailing separator stops a
    // sibling such as '/data/out2' from matching base '/data/out'.
    private static boolean isWithinDir(File dir, String path) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return new File(path).getCanonicalPath().startsWith(base);
    }

    /**
     * This method is used extract the individual files from the archived file that is received as input to this API
     *
     * @param zipIn
     * @param filePath
     * @throws IOException
     */

    public static void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        // Copies the stream's current entry in 4096-byte chunks until read returns -1 at that
        // entry's end. zipIn stays open so unzip can move on to the next entry.
        int BUFFER_SIZE = 4096;
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read = 0;
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        }
    }

    /**
     * This method is used to escape the request input that is echoed in an HTML response
     *
     * @param text
     * @return
     */

    private static String escapeHtml(String text) {
        // '&' is replaced first so the ampersands of the later entities are not escaped again;
        // '<b>' becomes '&lt;b&gt;'.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * This method is used to get the salt value used for ID creation
     *
     * @return
     */

    public static String getSaltString() {
        // Draws 18 characters from 36 letters and digits. nextFloat is below 1, so the index runs
        // from 0 to 35; a draw of 0.5 maps to index 18, 'S'. The result becomes the suffix of the
        // AUTORUN_ID_ and STATUS_ID_ keys.
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        SecureRandom rnd = new SecureRandom();
        while (salt.length() < 18) { // length of the random string.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();
    }

    /**
     * This method is used to get the key value from the wallet
     *
     * @param key
     * @return
     * @throws IOException
     */

    public static String getWallet(String key) throws IOException {
        setjavaenv();
        // An empty value makes createWalletcmd build a view command rather than a create command.
        String value = "";
        String cmd = "";
        if (new File(WALLET_LOC).exists()) {
            cmd = execcmd(createWalletcmd(key, value));
        } else {
            cmd = "Failed to run command <BR>";
        }
        // A found entry's text is taken from after the first '=' up to any second one, with the
        // leading space kept, so '\nKEY = RUNNING' gives ' RUNNING'. Other output is wrapped as
        // '[{"..."}]', and callers search it for phrases such as 'No entry found' or 'Failed to
        // run'.
        if (cmd.contains("=")) {
            cmd = cmd.split("=")[1];
        } else {
            cmd = "[{\"" + cmd+"\"}]";
        }
        return cmd;
    }

    /**
     * This method is to insert the (key,value) pair into the wallet (used only within the UI code)
     *
     * @param key
     * @param value
     * @return
     * @throws IOException
     */

    public static String setWallet(String key, String value) throws IOException {
        setjavaenv();
        String cmd = "";
        if (new File(WALLET_LOC).exists()) {
            cmd = execcmd(createWalletcmd(key, value));
            // The tool output is wrapped as a Status JSON object; execcmd's failure texts start
            // with 'Failed', as does this method's own error text.
            cmd = "[{\"Status\":\"" + cmd + "\"}]";
        } else {
            cmd = "[{\"Status\":\"Failed to run the command. Please check if the scheduler is running and is started with -ords option.\"}]";
        }
        return cmd;
    }

    /**
     * This method is used to get the list of keys stored in the wallet
     *
     * @return
     * @throws IOException
     */

    public static String[] getWalletKeyList() throws IOException {
        setjavaenv();
        String cmd = "-list";
        String value_key = "";
        String[] result = null;
        if (new File(WALLET_LOC).exists()) {
            // Output is split into lines. Because execcmd puts a newline before every line, the
            // first element is an empty string, which never matches the key prefixes callers look
            // for.
            String cmd_out = execcmd(createWalletcmd(cmd, value_key));
            result = cmd_out.split("\\r?\\n");
        } else {
            result = new String[0];
        }
        return result;
    }

    /**
     * This method is used to construct the command line for wallet operation
     *
     * @param key
     * @param value
     * @return
     * @throws IOException
     */

    public static String[] createWalletcmd(String key, String value) throws IOException {
        // Construct the command line
        List<String> cmd = new ArrayList<>();
        // Arguments reach Runtime.exec as separate array elements, so keys and values containing
        // spaces are not split. The '-list' form ends in '-wrl WALLET_LOC -list -nologo'.
        cmd.add(JAVA_EXE);
        cmd.add("-cp");
        cmd.add(PKI_JAR + ":" + OSDT_CORE_JAR + ":" + OSDT_CERT_JAR);
        cmd.add("oracle.security.pki.OracleSecretStoreTextUI");
        cmd.add("-wrl");
        cmd.add(WALLET_LOC);
        if (key.equals("-list")) {
            cmd.add(key);
            cmd.add("-nologo");
            return cmd.toArray(new String[cmd.size()]);
        }
        // An empty value means view: getWallet("K") ends in '-viewEntry K -nologo', while
        // setWallet("K","V") ends in '-createEntry K V -nologo'.
        if (value.equals("")) {
            cmd.add("-viewEntry");
        } else {
            cmd.add("-createEntry");
        }
        cmd.add(key);
        if (!value.equals("")) {
            cmd.add(value);
        }
        cmd.add("-nologo");
        return cmd.toArray(new String[cmd.size()]);
    }

    /**
     * This method is used to execute the command that is already formed in one of the API methods.
     *
     * @param scmd
     * @return
     * @throws IOException
     */

    public static String execcmd(String[] scmd) throws IOException {
        String output = "";
        // Standard output is read to its end before waitFor is reached; standard error is not
        // read.
        Process process = Runtime.getRuntime().exec(scmd);
        if (process != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String text;
                while ((text = reader.readLine()) != null) {
                    // Each line is prefixed with a newline, so any non-empty output starts with
                    // '\n'.
                    output += "\n" + text;
                }
                int exitVal = process.waitFor();
                // Exit code 0 or 1 keeps the output; codes above 1 replace it with a failure
                // message carrying the code.
                if (exitVal > 1) {
                    output = "Failed with Exit Code : " + exitVal;
                }
            } catch (Exception e) {
                output = "Failed to run command ";
            }
        } else {
            output = "Failed to run command ";
        }
        return output;
    }

    /**
     * This method is to set the environment variable imported from DB server so that the JAR files can be executed
     *
     * @return
     * @throws IOException
     */

    public static String setjavaenv() throws IOException {

        FileReader fileReader = null;
        // jhome.dat under the install directory holds the Java home. When the file has several
        // lines the last one wins, and an empty file leaves JAVA_EXE as '/bin/java'.
        String jhomefile = installdir + "/lib/jhome.dat";

        fileReader = new FileReader(jhomefile);
        //Read Java HOME from dat file.
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        String line = "";
        String javahome_val = "";
        while ((line = bufferedReader.readLine()) != null) {
            javahome_val = line;
        }
        bufferedReader.close();
        // Jar paths are rebuilt from installdir on every call; createWalletcmd puts only the first
        // three on the classpath.
        PKI_JAR = installdir + "/wallet_jars/oraclepki.jar";
        OSDT_CORE_JAR = installdir + "/wallet_jars/osdt_core.jar";
        OSDT_CERT_JAR = installdir + "/wallet_jars/osdt_cert.jar";
        OJMISC_JAR = installdir + "/wallet_jars/ojmisc.jar";
        OWM_JAR = installdir + "/wallet_jars/owm-3_0.jar";

        JAVA_EXE = javahome_val + "/bin/java";

        return "";

    }

    /**
     * This method is used to get the current timestamp, so that we can use it to store during wallet insert
     *
     * @return
     */

    public static String gettime() {

        // The time is one minute ahead and printed as minute, hour, day, month, weekday. Calendar
        // months start at 0, hence the +1. At 9:59 the fields start '0 10', because the added
        // minute rolls the hour.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 1);
        int month = (c.get(Calendar.MONTH) + 1);
        int day = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);

        long timeInMillis = c.getTimeInMillis();
        Date date = new Date(timeInMillis);

        // Locale.ENGLISH keeps the weekday abbreviation the same on any server locale before it is
        // upper-cased, e.g. 'THU'.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.ENGLISH);

        String dow = sdf.format(date); // Thu
        dow = dow.toUpperCase();

        return String.valueOf(min) + " " + String.valueOf(hour) + " " + String.valueOf(day) + " " + String.valueOf(month) + " " + dow;
    }
}
