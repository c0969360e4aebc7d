package com.onegravity.rteditor.spans;

import android.text.Spanned;

/**
 * Helper class for the text size of list items in a given text range.
 */
abstract class BaseListItemSpan
{
    public BaseListItemSpan()
    {
    }

    /**
     * return the first visible character
     */
    private int firstVisibleCharIndex(Spanned text, int start, int end)
    {
        // Scans the half-open range start to end; an empty range returns -1.
        for (int i = start; i < end; i++)
        {
            if (isVisibleChar(text.charAt(i)))
            {
                return i;
            }
        }
        // -1 means the range holds only invisible characters.
        return -1;
    }

    /**
     * Determine the text size to be used for the given range of the text.
     *
     * @param text        the text to determine the size from
     * @param start       start index of the CharSequence to be measured (relative to the text passed in)
     * @param end         end index of the CharSequence to be measured (relative to the text passed in)
     * @param defaultSize the size to be used if there is no visible char or it has no size span
     * @return text size, either the size of the first visible char or the default size passed in
     */
    public float determineTextSize(Spanned text, int start, int end, float defaultSize)
    {
        int index = firstVisibleCharIndex(text, start, end);
        // With no visible character, the default size is used.
        if (index >= 0)
        {
            // the last AbsoluteSizeSpan at the first visible char wins
            AbsoluteSizeSpan[] list = text.getSpans(index, index, AbsoluteSizeSpan.class);
            if (list.length > 0)
            {
                // Dropping to an int removes any fraction before widening to float.
                return list[list.length - 1].getValue().intValue();
            }
        }
        return defaultSize;
    }

    /**
     * @param ch the character to be tested for visibility
     * @return true if the character should be visible
     */
    private boolean isVisibleChar(char ch)
    {
        // These two characters are treated as invisible.
        return ch != '\u200B' && ch != '\uFEFF';
    }

}
