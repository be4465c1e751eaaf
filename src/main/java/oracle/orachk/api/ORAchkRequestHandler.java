/*
 * Maps the path segment after 'tfaml/orachk/' to a command string, a type and an optional ID, then
 * hands them to ORAchkManager.runCommand. Most APIs become ORAchk command-line options queued as
 * daemon jobs. status and gettfaupload become wallet reads, while download, getinfo,
 * listcollections and checktfafaileduploads become servlet operations. For start_client, the
 * request body read by getJSONData is flattened into options by plain string stripping.
 */
package oracle.orachk.api;

import java.io.BufferedReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class looks into the request from user and decides what action to be taken
 *
 * Methods defined in this class are:
 * processRequest(String,HttpServletRequest,HttpServletResponse)
 *getJSONData(HttpServletRequest)
 *
 */

public class ORAchkRequestHandler {

    /**
     * This method maps the requested API to a command and its type
     * and passes them on to ORAchkManager.
     */

    public static void processRequest(String api, HttpServletRequest request,
                                      HttpServletResponse resp) {

        // Defaults are the daemon type and no ID; each branch below sets cmd, and an unknown API
        // ends as 'invalid'.
        String cmd = null;
        String type="daemon";
        String ID=null;

        if(api.equalsIgnoreCase("version")) {
            cmd="-v";
        } else if(api.equalsIgnoreCase("start_client")) {
            cmd="";
            String buffer="";
            buffer=getJSONData(request);
            // Brackets and braces are stripped, the rest is split on double quotes, and ',' and
            // ':' pieces are dropped. So '{"a":"b"}' yields '  a b', where the leading empty piece
            // adds one extra space.
            if(buffer!=null && !buffer.isEmpty()) {
                buffer=buffer.replace("{","");
                buffer=buffer.replace("}","");
                buffer=buffer.replace("[","");
                buffer=buffer.replace("]","");
                String [] strarray=buffer.split("\"");
                for(String value : strarray) {
                    if(value.equals(",") || value.equals(":")) {
                        continue;
                    }
                    cmd+=" "+value;
                }
            }
        }  else if(api.toLowerCase().contains("repaircheck/")) {
            // The ID is the second '/'-separated piece, so 'repaircheck/ABC' gives '-repaircheck
            // ABC'.
            String value[]=api.split("/");
            ID=value[1].trim();
            cmd="-repaircheck "+ID;
        }  else if(api.toLowerCase().contains("showrepair/")) {
            String value[]=api.split("/");
            ID=value[1].trim();
            cmd="-showrepair "+ID+" -json";
        }
        else if(api.toLowerCase().contains("checktfaupload")) {
            cmd="-checktfaupload -json";
        }
        else if(api.toLowerCase().contains("excludecheck/")) {
            // excludecheck/ and repaircheck/ are tested before check/ because both contain
            // 'check/'; moving them after it would turn them into -check commands.
            String value[]=api.split("/");
            ID=value[1].trim();
            cmd="-excludecheck "+ID;
        }
        else if(api.toLowerCase().contains("check/")) {
            String value[]=api.split("/");
            ID=value[1].trim();
            cmd="-check "+ID;
        }
        else if(api.toLowerCase().contains("unsettfaupload/")) {
            String value[]=api.split("/");
            ID=value[1].trim();
            cmd="-unsettfaupload "+ID;
        }
        else if(api.toLowerCase().contains("uploadtfafailed/")) {
            String value[]=api.split("/");
            ID=value[1].trim();
            cmd="-uploadtfafailed "+ID;
        }
        else if(api.toLowerCase().contains("profile/")) {
            String value[]=api.split("/");
            ID=value[1].trim();
            cmd="-profile "+ID;
        }

        //http://localhost:8080/ords/tfaml/orachk/clusternodes/node1:status1!node2:status2
        else if(api.toLowerCase().contains("clusternodes/")) {
            // Pairs separated by '!' are each split at ':', so 'node1:status1!node2:status2' gives
            // ' node1 status1 node2 status2' as a daemon command.
            String value[]=api.split("/");
            ID=value[1].trim();
            String value_pair[]=ID.split("!");
            cmd="";
            for(String data:value_pair) {
                String details[]=data.split(":");
                cmd+=" "+details[0]+" "+details[1];
            }
        }

        //wallet operations
        else if(api.toLowerCase().contains("status/")) {
            type="wallet";
            String value[]=api.split("/");
            ID=value[1].trim();
            cmd="status";
        }
        else if(api.toLowerCase().contains("gettfaupload")) {
            // Without a '/' the ID stays 'all' and runCommand reads the three upload settings;
            // 'gettfaupload/A,B' reads keys A and B.
            type="wallet";
            ID="all";
            if(api.contains("/")) {
                String val[] = api.split("/");
                ID = val[1].trim();
            }
            cmd="gettfaupload";
        }
        //servlet_operations
        else if(api.toLowerCase().contains("download/")) {
            type="servlet";
            String value[]=api.split("/");
            ID=value[1].trim();
            cmd="download";
        }
        else if(api.toLowerCase().contains("getinfo/")) {
            type="servlet";
            String value[]=api.split("/");
            ID=value[1].trim();
            cmd="getinfo";
        }
        else if(api.equalsIgnoreCase("listcollections")) {
            type="servlet";
            cmd="listcollections";
        }
        else if(api.equalsIgnoreCase("checktfafaileduploads")) {
            type="servlet";
            cmd="checktfafaileduploads";
        }
        else {
                // runCommand answers 'invalid' with a JSON status message instead of queuing a
                // job.
                cmd = "invalid";
            }
        ORAchkManager.runCommand(ID, cmd,type,request,resp);
    }

    /**
     * This method is used to fetch the JSON Data from the request
     *
     * @param request
     * @return
     */

    public static String getJSONData(HttpServletRequest request) {
        // Lines are rejoined with '\n' and trimmed. An empty body, or a read failure before any
        // line, returns null, which processRequest treats as no options.
        StringBuilder buffer = new StringBuilder();
        String data=null;
        try (BufferedReader reader = request.getReader()) {
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line).append('\n');
            }
        }
        catch(Exception ex) {
           System.out.println(ex.getMessage());
        }
        if(buffer.length()>0) {
          data=buffer.toString().trim();
        }
        return data;
    }
}
