/*
 * An edit text whose soft keyboard shows the field's editor action on its Enter key instead of
 * treating Enter as a plain line break.
 */
package at.outliner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class ActionEditText extends androidx.appcompat.widget.AppCompatEditText {
	
	public ActionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		final InputConnection ic = super.onCreateInputConnection(outAttrs);
		// Cleared after super has filled outAttrs, because the base editor may set this flag for
		// multi-line fields.
		outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION; 
		
		return ic;
	}
}
