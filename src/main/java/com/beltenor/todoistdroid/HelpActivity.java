/*
 * Shows one of three bundled HTML help pages in a WebView, chosen by an integer extra on the
 * starting intent. The page is read from a raw resource into a string and passed to loadData.
 */
package com.beltenor.todoistdroid;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class HelpActivity extends Activity {

	/**
	 * MIME type and encoding passed with every page to loadData.
	 */
	final String mimeType = "text/html";
	final String encoding = "utf-8";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Util.setActivityTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		// The time, text and main help each have a page. Any other value leaves the WebView empty.
		int helpExtra = this.getIntent().getExtras().getInt(Todoist.HELP_EXTRA);
		WebView w = (WebView) findViewById(R.id.webview);
		if (helpExtra == Todoist.HELP_EXTRA_TIME)
			w.loadData(getRawResourceString(R.raw.time_help), mimeType, encoding);
		else if(helpExtra == Todoist.HELP_EXTRA_TEXT)
			w.loadData(getRawResourceString(R.raw.text_help), mimeType, encoding);
		else if(helpExtra == Todoist.HELP_EXTRA_MAIN)
			w.loadData(getRawResourceString(R.raw.main_help), mimeType, encoding);

	}

	/**
	 * Reads a raw resource whole: available() gives the buffer size, one read fills it, and the
	 * bytes are decoded with the platform default charset. An IOException is shown as a short
	 * toast.
	 */
	private String getRawResourceString(int id) {
		byte[] buffer = null;
		try {
			InputStream in = getResources().openRawResource(id);
			int size = in.available();
			buffer = new byte[size];
			in.read(buffer);
			in.close();
		} catch (IOException e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
		return new String(buffer);
	}


}
