/*
 * Sends chat commands and messages to a bot's web endpoint over HTTP, and reads table data back
 * from its database query endpoint. initialize copies the caster name and web auth token from
 * PhantomPlayer's credentials into a shared header map and derives the base URL; until it
 * succeeds, the sending and query methods return without making a request, and the queries return
 * null. sendCommand and echoMessage put the text under a message header and hand off to
 * sendMessage, which issues a PUT. queryAllRows and querySortedRows build a GET URL and parse the
 * JSON reply into a TableWrapper with Gson. All state is static and shared through the instance
 * exposed by getPhantombot.
 */
package watson.phantom;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PhantomConnect {

    /**
     * Written only by initialize, and only once both the web auth token and the caster name are
     * non-blank; nothing in this class sets it back to false.
     */
    private static boolean initialized = false;
    /**
     * Request headers sent with every PUT: webauth and user from initialize, plus a message entry
     * that each send replaces. Because the map is static, every caller shares and rewrites the
     * same map.
     */
    private static HashMap<String, String> headers = new HashMap<>();
    private static final PhantomConnect phantombot = new PhantomConnect();
    private static final Gson GSON = new Gson();
    public static final String NEW_LINE = System.getProperty("line.separator");
    
    private static String connectUrl = "";

    public static void initialize() {
        // Clearing first means a repeat call starts from an empty map, so no header from earlier
        // credentials is left behind.
        if(!headers.isEmpty()) {
            headers.clear();
        }
        
        // A missing or blank web auth token or caster name stops here and leaves the initialized
        // flag as it was.
        if(PhantomPlayer.getCredentials().getWebAuth() == null || PhantomPlayer.getCredentials().getWebAuth().trim().length() < 1) {
            return;
        }
        
        if(PhantomPlayer.getCredentials().getCasterName()== null || PhantomPlayer.getCredentials().getCasterName().trim().length() < 1) {
            return;
        }
        
        connectUrl = PhantomPlayer.getCredentials().getUrl();
        
        // Cuts a trailing ytplayer path segment, matched case-insensitively, just before the word,
        // so that a URL ending in /ytplayer/ keeps its final slash and queryDatabase can append
        // dbquery directly.
        if(connectUrl.toLowerCase().endsWith("ytplayer") || connectUrl.toLowerCase().endsWith("ytplayer/")) {
            connectUrl = connectUrl.substring(0, connectUrl.toLowerCase().indexOf("ytplayer"));
        }
        
        headers.put("webauth", PhantomPlayer.getCredentials().getWebAuth());
        headers.put("user", PhantomPlayer.getCredentials().getCasterName());
        
        initialized = true;
    }

    public void sendCommand(String command) {
        if(!initialized || command == null) {
            return;
        }
        if(headers.containsKey("message")) {
            headers.remove("message");
        }
        
        // Trims the text, then adds a ! prefix if it is missing: " play" is sent as "!play", and
        // "!skip" is sent unchanged.
        command = command.trim();
        if(!command.startsWith("!")) {
            command = "!" + command;
        }
        headers.put("message", command);
        
        // The reply text, or null if the request failed, is only logged.
        String sent = this.sendMessage();
        System.out.println("Command Sent: " + command + " R: " + sent);
    }
    
    public void echoMessage(String message) {
        if(!initialized || message == null) {
            return;
        }
        
        if(headers.containsKey("message")) {
            headers.remove("message");
        }
        
        // Only one leading ! is removed, so "!hi" becomes "hi" and "!!hi" becomes "!hi".
        message = message.trim();
        if(message.startsWith("!")) {
            message = message.substring(1);
        }
        headers.put("message", message);
        
        String sent = this.sendMessage();
        System.out.println("Message Sent: " + message + " R: " + sent);
    }

    /**
     * Issues a PUT to the base URL with each map entry as a request property and no body.
     * getInputStream sends the request and throws for error statuses, which lands in the catch and
     * returns null. Reply lines are joined with NEW_LINE and nothing follows the last one, so the
     * lines "a" and "b" come back as "a" + NEW_LINE + "b".
     */
    private String sendMessage() {
        try {
            URL url = new URL(connectUrl);
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setDoOutput(true);
            for(Map.Entry<String, String> header : headers.entrySet()) {
                httpCon.setRequestProperty(header.getKey(), header.getValue());
            }
            httpCon.setRequestMethod("PUT");

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(httpCon.getInputStream()));
            StringBuilder result = new StringBuilder();
            boolean afterFirstLine = false;
            for (String line; (line = reader.readLine()) != null;) {
                result.append(afterFirstLine ? NEW_LINE : "").append(line);
                afterFirstLine = true;
            }
            
            httpCon.disconnect();
            return result.toString();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public TableWrapper.Table queryAllRows(String table) {
        return this.queryDatabase(table, "getAllRows");
    }

    public TableWrapper.Table querySortedRows(String table) {
        // The query type carries an extra order=asc parameter, which queryDatabase joins into the
        // URL after an &.
        return this.queryDatabase(table, "getSortedRows&order=asc");
    }

    /**
     * Builds a GET URL from the base, so table points with getAllRows gives
     * dbquery?table=points&getAllRows&webauth= followed by the token. Any status other than 200
     * returns null. Body lines are joined without separators, which JSON parsing does not need,
     * and the table inside the parsed TableWrapper is returned. Returns null before initialize
     * succeeds and on an IOException.
     */
    private TableWrapper.Table queryDatabase(String table, String queryType) {
        if(!initialized || table == null || queryType == null) {
            return null;
        }
        try {
            URL connect = new URL(connectUrl + "dbquery?table=" + table + "&" + queryType + "&webauth=" + PhantomPlayer.getCredentials().getWebAuth());
            HttpURLConnection connection = (HttpURLConnection) connect.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                connection.disconnect();
                return null;
            }

            BufferedReader userData = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String res = "";
            String lineIn = "";
            while ((lineIn = userData.readLine()) != null) {
                res += lineIn;
            }

            TableWrapper t = GSON.fromJson(res, TableWrapper.class);

            userData.close();
            connection.disconnect();
            return t.getTable();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @return the phantombot
     */
    public static PhantomConnect getPhantombot() {
        return phantombot;
    }

    /**
     * @return the initialized
     */
    public static boolean isInitialized() {
        // True once initialize has accepted a web auth token and a caster name; the send and query
        // methods check it before doing anything.
        return initialized;
    }

}
