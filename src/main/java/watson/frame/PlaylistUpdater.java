/*
 * Runs off the Swing event thread and reads two tables from the bot through PhantomConnect. Rows
 * from "ytSettings" set YoutubePlayer's flags and current playlist name, and rows from
 * "ytPanelPlaylist" rebuild YoutubePlayer's shared playlist list. The result counts what loaded,
 * and any exception yields null after the error is logged. When the work finishes, done() asks the
 * player to kill its grabber.
 */
package watson.frame;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingWorker;

import watson.phantom.PhantomConnect;
import watson.phantom.TableWrapper;

public class PlaylistUpdater extends SwingWorker<Integer, String> {

	// this returns the number of settings we got plus one if the playlists
	// could be loaded, or null if anything failed
	@Override
	protected Integer doInBackground() throws Exception {
		try {
			// Java evaluates the left operand first, so settings load before playlists. Four known
			// keys plus a loaded playlist table gives 5; a missing table adds 0.
			return refreshSettings() + refreshPlaylists();
		} catch (Exception e) {
			e.printStackTrace();
			YoutubePlayer.writeError(e);
			return null;
		}
	}

	private int refreshSettings() {
		int settingsGot = 0;
		TableWrapper.Table table = PhantomConnect.getPhantombot().querySortedRows("ytSettings");
		if (table == null) {
			return settingsGot;
		}
		// The playlist list is cleared here as well as in refreshPlaylists.
		if (!YoutubePlayer.getPlaylists().isEmpty()) {
			YoutubePlayer.getPlaylists().clear();
		}
		for (TableWrapper.Result result : table.getResults()) {
			if (result != null && result.getKey() != null) {
				// Keys match case-insensitively and unknown keys are skipped. A null value becomes
				// false or "", and parseBoolean gives true only for "true" in any case.
				if (result.getKey().equalsIgnoreCase("randomizePlaylist")) {
					YoutubePlayer.setRandomize(result.getValue() == null ? false : Boolean.parseBoolean(result.getValue().trim()));
					settingsGot++;
				} else if (result.getKey().equalsIgnoreCase("announceInChat")) {
					YoutubePlayer.setChatNotifications(result.getValue() == null ? false : Boolean.parseBoolean(result.getValue().trim()));
					settingsGot++;
				} else if (result.getKey().equalsIgnoreCase("activePlaylistname")) {
					YoutubePlayer.setCurrentPlaylist(result.getValue() == null ? "" : result.getValue().trim());
					settingsGot++;
				} else if (result.getKey().equalsIgnoreCase("songRequestsEnabled")) {
					YoutubePlayer.setSongRequests(result.getValue() == null ? false : Boolean.parseBoolean(result.getValue().trim()));
					settingsGot++;
				}
			}
		}
		return settingsGot;
	}

	private int refreshPlaylists() {
		// playlists
		TableWrapper.Table table = PhantomConnect.getPhantombot().querySortedRows("ytPanelPlaylist");
		if (table == null) {
			return 0;
		}
		if (!YoutubePlayer.getPlaylists().isEmpty()) {
			YoutubePlayer.getPlaylists().clear();
		}
		for (TableWrapper.Result result : table.getResults()) {
			// The contains check on the trimmed value keeps duplicate names out of the list.
			if (result != null && !YoutubePlayer.getPlaylists().contains(result.getValue().trim())) {
				YoutubePlayer.getPlaylists().add(result.getValue().trim());
			}
		}
		// Sorts by lowercased text, so "Alpha" comes before "beta" even though 'b' < 'A' is false
		// in raw order.
		Collections.sort(YoutubePlayer.getPlaylists(), new Comparator<String>() {

			@Override
			public int compare(String str1, String str2) {
				return str1.toLowerCase().compareTo(str2.toLowerCase());
			}
		});
		return 1;
	}

	/**
	 * Runs on the event thread once doInBackground returns, whether it returned a count or null.
	 */
	@Override
	public void done() {
		YoutubePlayer.getPlayer().killGrabber();
	}
}
