package at.outliner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Handles text selected in other apps: opens a web search for it, then closes at once. The whole
 * text is encoded as the query value.
 */
public class TextSelectionMenu extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		CharSequence selectedText = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);

		if ( selectedText != null ) {
		 	String search = "https://www.google.com/search?q=" + Uri.encode(selectedText.toString());
		   	Log.i("TextSelectionMenu", "searchString: "+ search);
		   	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(search)));
		}
		
		finish() ;
	}

}
