/*
 * Starts the program once against a BotServer and runs ordered tests on its player window. Each
 * test sees the state the earlier ones left behind: the loaded playlist, the flipped toggles, the
 * page size, the option bar state and the autoplay setting. Bot-side effects are checked by
 * reading ytSettings back through the program's own client, or by counting the lines the server
 * printed.
 */
package watson.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static watson.TestSupport.click;
import static watson.TestSupport.edt;
import static watson.TestSupport.engine;
import static watson.TestSupport.find;
import static watson.TestSupport.onEdt;
import static watson.TestSupport.onFx;
import static watson.TestSupport.playerFrame;
import static watson.TestSupport.shown;
import static watson.TestSupport.sleep;
import static watson.TestSupport.waitFor;
import static watson.TestSupport.waitForPage;
import static watson.TestSupport.writeSettings;

import java.awt.Color;
import java.awt.Insets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import watson.TestSupport.Bot;
import watson.phantom.PhantomConnect;
import watson.phantom.PhantomPlayer;
import watson.phantom.TableWrapper;

/** Jobs 3 to 12 and 15: the player window against the bot stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayerTest {

    /**
     * The background the tests expect on a toggle button whose bot setting is on.
     */
    private static final Color ON = new Color(0, 140, 0);
    /**
     * Shared by every test in this class and closed only once, in stop, so test order matters.
     */
    private static Bot bot;
    private static JFrame frame;

    @BeforeAll
    static void start() throws Exception {
        bot = new Bot();
        // Autoplay 0 makes the player ask for the page with start_paused, which the first test
        // checks.
        writeSettings(bot.url(), "caster", 0);
        PhantomPlayer.main(new String[0]);
        // "Playlist: Chill" appears only once the page has loaded behind the login and has read
        // the active playlist from the bot.
        waitForPage("Playlist: Chill");
        frame = playerFrame();
        waitFor(() -> playlists().getItemCount() > 0, "the playlists");
    }

    @AfterAll
    static void stop() {
        bot.close();
    }

    private static JComboBox<?> playlists() {
        // The first combo box in tree order is the playlist list; the second, used in later tests,
        // is the size list.
        return find(frame.getContentPane(), JComboBox.class).get(0);
    }

    private static JButton button(String text) {
        return watson.TestSupport.button(frame.getContentPane(), JButton.class, text);
    }

    private static String setting(String key) {
        // Reads through the program's own client, so each check also exercises dbquery. A missing
        // key ends the test with NoSuchElementException.
        TableWrapper.Table table = PhantomConnect.getPhantombot().queryAllRows("ytSettings");
        return table.getResults().stream().filter(r -> r.getKey().equals(key)).findFirst().orElseThrow().getValue();
    }

    @Test
    @Order(1)
    void pageLogsInAndStartsPaused() throws Exception {
        assertTrue(bot.printed("GET /ytplayer?start_paused (logged in as admin)"));
        waitForPage("Paused until play is pressed");
    }

    @Test
    @Order(2)
    void botStateFillsAndColoursTheControls() {
        List<Object> names = onEdt(() -> {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < playlists().getItemCount(); i++) {
                items.add(playlists().getItemAt(i));
            }
            return items;
        });
        // Also checks the order the program shows the names in, and that their case is kept.
        assertEquals(List.of("anime", "Chill", "default"), names);
        assertEquals("Chill", playlists().getSelectedItem());
        // The colours follow the flags read from the bot: announceInChat and songRequestsEnabled
        // start on, randomizePlaylist starts off.
        assertEquals(ON, button("Chat").getBackground());
        assertEquals(ON, button("Song Reqs").getBackground());
        assertFalse(ON.equals(button("Random").getBackground()));
    }

    @Test
    @Order(3)
    void loadSendsTheChosenPlaylist() {
        edt(() -> playlists().setSelectedItem("anime"));
        click(button("Load"));
        // The bot records activePlaylistname only when the loadpl command names a playlist it
        // holds, so this also proves which name was sent.
        waitFor(() -> setting("activePlaylistname").equals("anime"), "the bot to load the playlist");
    }

    @ParameterizedTest
    @Order(4)
    @CsvSource({"Chat, announceInChat", "Song Reqs, songRequestsEnabled", "Random, randomizePlaylist"})
    void toggleFlipsTheBotAndTheColour(String text, String key) {
        // Runs once per row. For example, Chat with announceInChat true must flip the bot value to
        // false and leave Chat's background no longer ON.
        boolean before = Boolean.parseBoolean(setting(key));
        click(button(text));
        waitFor(() -> Boolean.parseBoolean(setting(key)) != before, "the bot to flip " + key);
        waitFor(() -> ON.equals(button(text).getBackground()) != before, "the colour of " + text);
    }

    @Test
    @Order(5)
    void sizeListResizesThePage() throws Exception {
        edt(() -> find(frame.getContentPane(), JComboBox.class).get(1).setSelectedItem("tiny"));
        long end = System.currentTimeMillis() + 10000;
        // The page stores the chosen size in localStorage and its script sets the player box from
        // it; tiny gives 160px. Polling stops with a failure after 10 s.
        while (!"tiny 160px".equals(onFx(() -> engine().executeScript(
                "localStorage.getItem('phantombot_ytplayer_size') + ' ' + document.getElementById('player').style.width")))) {
            assertTrue(System.currentTimeMillis() < end, "the page kept its size");
            sleep(100);
        }
    }

    @Test
    @Order(6)
    void optionBarTogglesWrapsAndComesBack() {
        JButton toggle = button(">");
        // The first click expands the bar, the second collapses it, and the third expands it again
        // so that the wrap checks below see every control.
        click(toggle);
        waitFor(() -> button("Refresh").isShowing(), "the expanded bar");
        click(toggle);
        waitFor(() -> !button("Refresh").isVisible(), "the collapsed bar");
        click(toggle);
        Insets insets = frame.getInsets();
        List<JComponent> wrapping = List.of(button("Chat"), button("Song Reqs"), button("Random"), find(frame.getContentPane(), JComboBox.class).get(1));
        // The insets are added so the content pane is exactly 450 wide, which is too narrow for
        // one row: the four wrapping controls must drop to y 26 while Load stays at y 0.
        edt(() -> frame.setSize(450 + insets.left + insets.right, 450));
        waitFor(() -> wrapping.stream().allMatch(c -> c.getY() == 26) && button("Load").getY() == 0, "the second row");
        edt(() -> frame.setSize(1000 + insets.left + insets.right, 450));
        waitFor(() -> frame.getContentPane().getWidth() == 1000, "the wider window");
        // At 1000 wide the controls fit on one row inside their parent, and Load settles at x 365.
        waitFor(() -> wrapping.stream().allMatch(c -> c.getY() == 0 && c.getX() + c.getWidth() <= c.getParent().getWidth())
                && button("Load").getX() == 365, "the controls back on the first row");
        JComponent page = find(frame.getContentPane(), javafx.embed.swing.JFXPanel.class).get(0);
        // The page must still fill the whole content pane after the bar is shown.
        assertEquals(frame.getContentPane().getSize(), page.getSize());
    }

    @Test
    @Order(7)
    void refreshReloadsThePageOnly() throws Exception {
        // Counts the page loads so far, so a reload shows up as a higher count.
        long loads = bot.count("GET /ytplayer");
        click(button("Refresh"));
        waitFor(() -> bot.count("GET /ytplayer") > loads, "the page to load again");
        // Autoplay is still 0 at this point, so the reloaded page is paused again.
        waitForPage("Paused until play is pressed");
        // the bot is still read on one timer only
        YoutubePlayer.setRefresh(0);
        sleep(3000);
        // More than 4 ticks in 3 s is taken as a second bot timer left running by the refresh.
        assertTrue(YoutubePlayer.getRefresh() <= 4, "refresh ticked " + YoutubePlayer.getRefresh() + " times in 3 s");
    }

    @Test
    @Order(8)
    void settingsFromThePlayerSaveWithoutASecondPlayer() throws Exception {
        YoutubePlayer player = YoutubePlayer.getPlayer();
        click(button("Settings"));
        waitFor(() -> !shown(SettingsUI.class).isEmpty(), "the settings window");
        SettingsUI settings = shown(SettingsUI.class).get(0);
        List<String> values = onEdt(() -> find(settings.getContentPane(), JTextField.class).stream().map(JTextField::getText).toList());
        // The five text fields must show what pbplayer.txt holds: username, password, URL, caster
        // and web auth.
        assertEquals(List.of("admin", "secret", bot.url(), "caster", "auth123"), values);
        JCheckBox autoPlay = find(settings.getContentPane(), JCheckBox.class).get(0);
        assertFalse(autoPlay.isSelected());
        edt(() -> autoPlay.setSelected(true));
        click(watson.TestSupport.button(settings.getContentPane(), JButton.class, "Continue"));
        waitFor(() -> shown(SettingsUI.class).isEmpty(), "the settings window to close");
        assertTrue(Files.readAllLines(Path.of("pbplayer.txt")).contains("autoplay=1"));
        // Continue from the player must reuse the existing player and open no second frame.
        assertSame(player, YoutubePlayer.getPlayer());
        assertEquals(1, shown(JFrame.class).size());

        click(button("Refresh"));
        // With autoplay now 1, a refresh loads the page without start_paused.
        waitForPage("Playing");
        assertTrue(bot.printed("GET /ytplayer (logged in as admin)"));
    }

    @Test
    @Order(9)
    void botClientEchoesChatAndReadsTables() {
        PhantomConnect.getPhantombot().echoMessage(" !hello there ");
        // The server prints user, then ": ", then the message, so the message arrived as "hello
        // there" from user caster, with the blanks and "!" gone.
        waitFor(() -> bot.printed("caster: hello there"), "the chat line");
        assertEquals(4, PhantomConnect.getPhantombot().queryAllRows("ytPanelPlaylist").getResults().size());
    }
}
