/*
 * Starts the program against a BotServer with a caster name that cannot go into a request header,
 * then presses Chat. It expects an error dialog that names the error log file, and expects that
 * log to come to hold an IllegalArgumentException trace.
 */
package watson.frame;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static watson.TestSupport.button;
import static watson.TestSupport.click;
import static watson.TestSupport.closeDialog;
import static watson.TestSupport.playerFrame;
import static watson.TestSupport.waitFor;
import static watson.TestSupport.waitForPage;
import static watson.TestSupport.writeSettings;

import java.nio.file.Files;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import watson.TestSupport.Bot;
import watson.phantom.PhantomConnect;
import watson.phantom.PhantomPlayer;

/** Job 14: a button's failure is reported and its trace logged. */
class ErrorReportTest {

    @Test
    void failingCommandShowsTheErrorAndLogsTheTrace() throws Exception {
        try (Bot bot = new Bot()) {
            // A caster name with a line break cannot be sent as a request header.
            writeSettings(bot.url(), "bad\\nname", 1);
            PhantomPlayer.main(new String[0]);
            // Autoplay 1 is written above, so the page loads without start_paused and shows
            // "Playing".
            waitForPage("Playing");
            waitFor(PhantomConnect::isInitialized, "the bot connection");
            // Chat is pressed only once the bot client is set up, so the failure comes from
            // sending the command and not from a missing connection.
            click(button(playerFrame().getContentPane(), JButton.class, "Chat"));
            assertTrue(closeDialog("An Error Has Occurred").contains(PhantomPlayer.ERROR_LOG_FILE.getAbsolutePath()));
            waitFor(() -> {
                // System.err is flushed before each read of the log file.
                System.err.flush();
                return Files.readString(PhantomPlayer.ERROR_LOG_FILE.toPath()).contains("IllegalArgumentException");
            }, "the trace in the log");
        }
    }
}
