/*
 * Starts the application and keeps its shared state in static fields: credentials, window icons,
 * the settings window and the player window. main sets the Nimbus look and feel when it is
 * installed, redirects System.err to a dated log file in the working directory, loads the icons,
 * and then loads credentials from a properties file. If that file is missing, or it lacks a usable
 * username, password or socket URL, the settings window is shown; otherwise a YoutubePlayer is
 * created. setCredentials is the way back from the settings window: it stores and saves the
 * entered values, closes the window and, at startup, creates the player.
 */
package watson.phantom;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Properties;

import watson.frame.SettingsUI;
import watson.frame.YoutubePlayer;

public class PhantomPlayer {
    
    public static final String VERSION = "1.1.0.2";
    public static final boolean IS_INSTALLER = false;
    public static final String FULL_TITLE = "Acme's PhantomPlayer v" + VERSION;
    public static final String FORUM_LINK = "https://community.phantombot.tv/t/java-youtube-player-for-your-bot/3123";
    
    /**
     * Declared before the two File constants because static fields initialize in textual order;
     * declared after them, it would still be null and both paths would begin with "null".
     */
    private static final String SAVE_PATH = getSavePath();
    /**
     * The name is fixed when the class loads, and main opens the file for appending, so runs
     * started on the same day share one log.
     */
    public static final File ERROR_LOG_FILE = new File(SAVE_PATH + getErrorFile());
    /**
     * Read by loadCredentials and overwritten by saveCredentials; because SAVE_PATH is relative,
     * both resolve it against the working directory.
     */
    public static final File CREDENTIAL_FILE = new File(SAVE_PATH + "pbplayer.txt");
    
    /**
     * Window icons, filled by loadImages from the logo256 resource down to logo16.
     */
    private static Image[] images = new Image[5];
    /**
     * Null until loadCredentials finds the file or setCredentials accepts input;
     * PhantomConnect.initialize reads it through getCredentials.
     */
    private static Credentials credentials;
    /**
     * The open settings window, or null when there is none; showStartup reuses it, and
     * setCredentials disposes and clears it.
     */
    private static SettingsUI settingsUI;
    private static YoutubePlayer youtubePlayer;
    
    public static void main(String[] args) {
        try {
            // Nimbus is chosen only if the runtime lists it; otherwise Swing keeps its default
            // look and feel.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if (("Nimbus").equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
            // Append mode keeps earlier output in the file. From here on, stack traces printed
            // with printStackTrace go to this file, while System.out is unchanged.
            FileOutputStream fos = new FileOutputStream(ERROR_LOG_FILE, true);
            PrintStream ps = new PrintStream(fos);
            System.setErr(ps);
            System.out.println("Error logging set to " + ERROR_LOG_FILE.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadImages();
        loadCredentials();
    }
    
    /**
     * Builds pberrors-day-month-year.txt without zero padding. Calendar.MONTH counts from 0, hence
     * the +1, so the third month is written as 3.
     */
    private static String getErrorFile() {
        Calendar c = Calendar.getInstance();
        return "pberrors-" + c.get(Calendar.DAY_OF_MONTH) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR) + ".txt";
    }
    
    /**
     * A relative path, so the log and credential files land in the process working directory.
     */
    private static String getSavePath() {
        return "./";
    }
    
    /**
     * The leading slash makes each lookup start at the classpath root. Toolkit.getImage returns at
     * once and loads the pixels later.
     */
    private static void loadImages() {
        try {
            images[0] = Toolkit.getDefaultToolkit().getImage(SettingsUI.class.getResource("/incl/logo256.png"));
            images[1] = Toolkit.getDefaultToolkit().getImage(SettingsUI.class.getResource("/incl/logo128.png"));
            images[2] = Toolkit.getDefaultToolkit().getImage(SettingsUI.class.getResource("/incl/logo64.png"));
            images[3] = Toolkit.getDefaultToolkit().getImage(SettingsUI.class.getResource("/incl/logo32.png"));
            images[4] = Toolkit.getDefaultToolkit().getImage(SettingsUI.class.getResource("/incl/logo16.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * When the file is absent, shows the settings window with onStart true and returns. Otherwise,
     * each known key present in the file is copied into a new Credentials; the getProperty
     * defaults never apply because every read follows a containsKey check. The player is created
     * only when username, password and socket URL are all set and none of them equals "phantombot"
     * ignoring case, so a file whose password is PhantomBot opens the settings window instead.
     */
    private static void loadCredentials() {
        System.out.println(CREDENTIAL_FILE.getAbsolutePath());
        if(CREDENTIAL_FILE == null || !CREDENTIAL_FILE.exists()) {
            showStartup(true);
            return;
        }
        // Created before opening the file, so keys missing from a partial or unreadable file stay
        // unset.
        credentials = new Credentials();
        try (FileInputStream stream = new FileInputStream(CREDENTIAL_FILE)) {
            Properties prop = new Properties();
            prop.load(stream);
            
            if (prop.containsKey("username")) {
                credentials.setUsername(prop.getProperty("username", "phantombot"));
            }
            
            if (prop.containsKey("password")) {
                credentials.setPassword(prop.getProperty("password", "phantombot"));
            }
            
            if (prop.containsKey("youtubesocket")) {
                credentials.setUrl(prop.getProperty("youtubesocket", "phantombot"));
            }
            
            // A value that is not a number or does not fit in a byte, such as 300, falls back to
            // 0.
            if(prop.containsKey("autoplay")) {
                try {
                    credentials.setAutoPlay(Byte.parseByte(prop.getProperty("autoplay", "0")));
                }
                catch(NumberFormatException nfe) {
                    credentials.setAutoPlay((byte)0);
                    nfe.printStackTrace();
                }
            }
            
            if(prop.containsKey("caster")) {
                credentials.setCasterName(prop.getProperty("caster", "phantombot"));
            }
            
            if(prop.containsKey("webauth")) {
                credentials.setWebAuth(prop.getProperty("webauth", "phantombot"));
            }

        }
        catch(IOException e) {
            // After a read failure some fields may stay null, and the check below treats null as
            // unusable.
            System.out.println("Failed to load credentials: " + e.getMessage());
            e.printStackTrace();
        }
        if(credentials.getUsername() == null || credentials.getUsername().equalsIgnoreCase("phantombot") ||
                credentials.getPassword() == null || credentials.getPassword().equalsIgnoreCase("phantombot") ||
                credentials.getUrl() == null || credentials.getUrl().equalsIgnoreCase("phantombot")) {
            showStartup(true);
            return;
        }
        // Reached only with usable credentials; the new player is stored for getYoutubePlayer.
        PhantomPlayer.setYoutubePlayer(new YoutubePlayer());
    }   
    
    /**
     * Writes the same keys that loadCredentials reads, one per line, with each backslash doubled
     * so the values load back unchanged. Autoplay is written as the number 0 or 1.
     */
    private static void saveCredentials() {
        try {
            // FileWriter without append truncates the file, so each save replaces the previous
            // contents.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(CREDENTIAL_FILE))) {
                writer.write("username=" + credentials.getUsername().replace("\\", "\\\\"));
                writer.newLine();
                writer.write("password=" + credentials.getPassword().replace("\\", "\\\\"));
                writer.newLine();
                writer.write("youtubesocket=" + credentials.getUrl().replace("\\", "\\\\"));
                writer.newLine();
                writer.write("caster=" + credentials.getCasterName().replace("\\", "\\\\"));
                writer.newLine();
                writer.write("webauth=" + credentials.getWebAuth().replace("\\", "\\\\"));
                writer.newLine();
                writer.write("autoplay=" + credentials.getAutoPlay());
                writer.newLine();
                writer.flush();
            }
        } catch (IOException er) {
            // A failed write is only printed. setCredentials still closes the window afterwards,
            // so the values stay in memory for this run but are not on disk.
            er.printStackTrace();
        }
    }
    
    /**
     * Rejects a null or blank username, password or URL by showing the settings window again with
     * the given onStart; caster and web auth may be null and are stored as empty strings. Values
     * are trimmed, autoplay true is stored as 1, and everything is saved. The window is disposed
     * and its reference cleared, so the next showStartup builds a new one. A player is created
     * only when this call is made at startup.
     */
    public static void setCredentials(String user, String pass, String url, String caster, String webAuth, boolean isAutoPlay, boolean isOnStart) {
        if(user == null || pass == null || url == null || user.trim().length() < 1 || pass.trim().length() < 1 || url.trim().length() < 1) {
            showStartup(isOnStart);
            return;
        }
        // Null when no credentials file was read, such as on a first run with no pbplayer.txt.
        if(credentials == null) {
            credentials = new Credentials();
        }
        
        credentials.setUsername(user.trim());
        credentials.setPassword(pass.trim());
        credentials.setUrl(url.trim());
        credentials.setCasterName(caster == null ? "" : caster.trim());
        credentials.setWebAuth(webAuth == null ? "" : webAuth.trim());
        credentials.setAutoPlay((byte)(isAutoPlay ? 1 : 0));
        saveCredentials();
        settingsUI.dispose();
        settingsUI = null;
        if(isOnStart) {
            PhantomPlayer.setYoutubePlayer(new YoutubePlayer());
        }
    }
    
    /**
     * Reuses an open window, so onStart only matters when a new window is created: calling with
     * false while a window built with true is open leaves that window as it was built.
     */
    public static void showStartup(boolean onStart) {
        if(settingsUI == null) {
            settingsUI = new SettingsUI(onStart);
        }
        settingsUI.setVisible(true);
        settingsUI.toFront();
    }

    /**
     * @return the youtubePlayer
     */
    public static YoutubePlayer getYoutubePlayer() {
        return youtubePlayer;
    }

    /**
     * @param youtubePlayer the youtubePlayer to set
     */
    public static void setYoutubePlayer(YoutubePlayer youtubePlayer) {
        PhantomPlayer.youtubePlayer = youtubePlayer;
    }

    /**
     * @return the images
     */
    public static Image[] getImages() {
        // Returns the array itself, so a caller that changes an element changes the shared icons.
        return images;
    }

    /**
     * @param images the images to set
     */
    public static void setImages(Image[] images) {
        PhantomPlayer.images = images;
    }

    /**
     * @return the credentials
     */
    public static Credentials getCredentials() {
        // Null until credentials are loaded from the file or entered through setCredentials.
        return credentials;
    }

}
