package oracle.orachk.api;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;

import javax.servlet.http.HttpServletResponse;

/**
 * This class is used to download the collection related files (like HTML or ZIP)
 *
 * Methods defined in this class are:
 * sendFIle(String,HttpServletResponse)
 *
 */

public class ORAchkDownloadManager {
    /**
     * This method is used to send the given file (as a byte steam) to client (who triggered the API)
     *
     * @param filename
     * @param response
     * @return
     */

    public static String sendFile(String filename, HttpServletResponse response) {
        File file = new File(filename);
        String returnval="Success";
        if (file.exists() && file.canRead()) {
        try {
            // drops the writer taken by the caller, so that the output stream can be had
            response.reset();
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            Files.copy(FileSystems.getDefault().getPath(file.getAbsolutePath()), response.getOutputStream());
            response.getOutputStream().close();
        } catch(Exception ex) {
            returnval="Failed";
        }
       } else {
           returnval="notfound";
       }
      return returnval;
    }
}
