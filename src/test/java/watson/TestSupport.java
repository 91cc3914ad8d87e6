/*
 * Lets the tests use the program's Swing windows as a user would, and gives them a BotServer
 * process to talk to. Bot starts stubs/BotServer.java in a child JVM on a free port and keeps each
 * line it prints, so tests can count which requests came in. writeSettings writes a matching login
 * into pbplayer.txt before the program starts. Swing state is read and changed through onEdt or
 * edt, JavaFX work goes through onFx, and each wait polls until a deadline and then fails the
 * test. find, shown, button and playerFrame locate components by type and text, while click and
 * closeDialog queue clicks and dismiss the dialogs those clicks open.
 */
package watson;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebEngine;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import watson.frame.Browser;

/**
 * Drives the program's windows as a user would, and runs the bot stand-in of stubs/. The tests run
 * in target/run (see pom.xml), where the program keeps pbplayer.txt and its log.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** The bot stand-in, started on a free port of this machine; what it prints gathers in output. */
    public static final class Bot implements AutoCloseable {
        /**
         * Port 0 lets the system pick a free port; the socket is closed again at once so that the
         * child process can bind the same number.
         */
        public final int port;
        public final List<String> output = Collections.synchronizedList(new ArrayList<>());
        private final Process process;

        public Bot() throws Exception {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Runs the JDK's java launcher on the source file from the project folder named by the
            // basedir property; the login arguments match the ones writeSettings puts in
            // pbplayer.txt. Stderr is merged into stdout, so a compile or start error also lands
            // in output.
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BotServer.java", String.valueOf(port), "admin", "secret", "auth123")
                    .directory(new File(System.getProperty("basedir"))).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader lines = process.inputReader()) {
                    lines.lines().forEach(output::add);
                } catch (IOException e) {
                    // the stand-in was stopped
                }
            });
            // Daemon, so this reader never keeps the test JVM alive after the tests end.
            reader.setDaemon(true);
            reader.start();
            // The start line is printed only after server.start(), so once the constructor returns
            // the server already answers requests.
            waitFor(() -> printed("Bot stand-in on"), "the bot stand-in to start");
        }

        public String url() {
            return "http://localhost:" + port + "/ytplayer";
        }

        public boolean printed(String start) {
            return count(start) > 0;
        }

        public long count(String start) {
            // Streaming a synchronizedList is not locked by the list itself, so the lock is taken
            // here while the reader thread may still be adding lines.
            synchronized (output) {
                return output.stream().filter(line -> line.startsWith(start)).count();
            }
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    /** Writes pbplayer.txt as the settings window does, for the bot stand-in's login. */
    public static void writeSettings(String url, String caster, int autoPlay) throws IOException {
        // The caster and autoplay values vary per test; username, password and webauth must equal
        // the arguments Bot passes to the server, or its logins answer 401.
        Files.writeString(Path.of("pbplayer.txt"), "username=admin\npassword=secret\nyoutubesocket=" + url + "\ncaster=" + caster
                + "\nwebauth=auth123\nautoplay=" + autoPlay + "\n");
    }

    /**
     * Each check runs on the event thread through onEdt, so the condition may read Swing
     * components directly. A condition that throws fails at once with IllegalStateException
     * instead of being retried. The deadline is 30 s with 100 ms between checks.
     */
    public static void waitFor(Callable<Boolean> condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            sleep(100);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the sleep only ends early and a later blocking call
            // still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    public static <T> T onEdt(Callable<T> task) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            // invokeAndWait blocks until the task has run. It throws an Error if called on the
            // event thread, so this must be called from the test thread. A task's exception
            // arrives wrapped twice: first in IllegalStateException, then in invokeAndWait's
            // InvocationTargetException.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(task.call());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result.get();
    }

    public static void edt(Runnable task) {
        onEdt(() -> {
            task.run();
            return null;
        });
    }

    public static <T> T onFx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // An exception from the task is handed back through the future, so get rethrows it
                // as ExecutionException. get gives up with TimeoutException after 10 s.
                result.complete(task.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /** Clicks later, so that a modal dialog which the click opens does not hold the test. */
    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Searches depth first and includes components nested at any level. The root itself is
        // never in the result.
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    public static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
        // Takes the first match in tree order whose text is exactly equal; if none matches,
        // orElseThrow ends the test with NoSuchElementException.
        return find(root, type).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    public static <T extends Window> List<T> shown(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            // getWindows can still list windows that were disposed or hidden, so only windows that
            // are showing are kept.
            if (type.isInstance(window) && window.isShowing()) {
                found.add(type.cast(window));
            }
        }
        return found;
    }

    /** The player window: the shown frame that holds the embedded browser. */
    public static JFrame playerFrame() {
        // Stays null until a frame holding a JFXPanel is on screen, which is what the wait loops
        // poll for.
        return shown(JFrame.class).stream().filter(f -> !find(f.getContentPane(), JFXPanel.class).isEmpty()).findFirst().orElse(null);
    }

    public static WebEngine engine() {
        JFXPanel panel = find(playerFrame().getContentPane(), JFXPanel.class).get(0);
        // A panel's scene stays null until JavaFX has set it, and then this returns null. With no
        // player frame shown, playerFrame() is null and the line above throws.
        return panel.getScene() == null ? null : ((Browser) panel.getScene().getRoot()).getEngine();
    }

    public static String pageText() throws Exception {
        WebEngine engine = engine();
        // Gives "" while there is no engine or no body yet, so waitForPage keeps polling instead
        // of failing.
        return engine == null ? "" : onFx(() -> String.valueOf(engine.executeScript("document.body ? document.body.innerText : ''")));
    }

    public static void waitForPage(String text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Polls from the test thread every 200 ms for up to 30 s. A frame alone is not enough; the
        // page text must also contain the given text.
        while (playerFrame() == null || !pageText().contains(text)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for the page to show " + text);
            }
            sleep(200);
        }
    }

    /** Waits for the message dialog of this title, closes it and returns its message. */
    public static String closeDialog(String title) {
        waitFor(() -> shown(JDialog.class).stream().anyMatch(d -> title.equals(d.getTitle())), "the dialog " + title);
        return onEdt(() -> {
            JDialog dialog = shown(JDialog.class).stream().filter(d -> title.equals(d.getTitle())).findFirst().orElseThrow();
            // Takes the message of the first JOptionPane inside the dialog. dispose closes the
            // dialog and ends the modal wait that click left queued on the event thread.
            String message = String.valueOf(find(dialog.getContentPane(), JOptionPane.class).get(0).getMessage());
            dialog.dispose();
            return message;
        });
    }
}
