package watson.frame;

import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * The embedded browser: a WebView that loads the given page and fills this node.
 */
public class Browser extends StackPane {

	private final WebView webView = new WebView();

	public Browser(String url) {
		getChildren().add(webView);
		webView.getEngine().load(url);
	}

	public WebEngine getEngine() {
		return webView.getEngine();
	}
}
