/*
 * Checks that a plain-text ACTION_PROCESS_TEXT intent resolves to TextSelectionMenu, which opens a
 * Google web search whose q parameter carries the selected text with #, & and % intact, and then
 * finishes.
 */
package at.outliner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextSelectionMenuTest {
    @Test
    public void selectedTextOpensAWebSearchAndTheScreenCloses() {
        Context context = Host.start();
        Intent process = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "C# fish & chips 100%");
        assertEquals(TextSelectionMenu.class.getName(), context.getPackageManager().resolveActivity(process, 0).activityInfo.name);

        TextSelectionMenu menu = Host.open(TextSelectionMenu.class, process);

        Intent search = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("https://www.google.com/search", search.getDataString().substring(0, 29));
        assertEquals("C# fish & chips 100%", search.getData().getQueryParameter("q"));
        assertTrue(menu.isFinishing());
    }
}
