package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ColorPickerDialog extends AlertDialog {
    private final OnColorSelectedListener callback;
    private ColorPickerView colorPicker;

    /**
     * This field initialiser runs before the constructor body, so setButton receives a non-null
     * listener.
     */
    private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // callback must be non-null, or OK throws. AlertDialog closes itself after a
                // button click.
                case DialogInterface.BUTTON_POSITIVE:
                    int color = ColorPickerDialog.this.colorPicker.getColor();
                    ColorPickerDialog.this.callback.onColorSelected(color);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Interface used for passing the color selected by the user in the color picker.
     */
    public interface OnColorSelectedListener {
        /**
         * Called when the user selects a new color in the color picker.
         *
         * @param color
         *            the new color.
         */
        public void onColorSelected(int color);
    }

    /**
     * Creates a color picker AlertDialog with an initial color of <var>initialColor</var> and
     * the result being sent to the callback <var>callback</var>.
     *
     * @param context
     *            the context.
     * @param initialColor
     *            the initial color.
     * @param callback
     *            the callback where the final color is being passed.
     * */
    public ColorPickerDialog(Context context, int initialColor, OnColorSelectedListener callback) {
        super(context);

        this.callback = callback;

        ViewGroup layout = new RelativeLayout(context);
        // Fills the dialog. The view's onMeasure then shrinks it to a square.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The initial colour is set before the view is added, so the first draw already shows it.
        this.colorPicker = new ColorPickerView(context);
        this.colorPicker.setColor(initialColor);

        layout.addView(this.colorPicker, layoutParams);

        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), buttonListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), buttonListener);

        setView(layout);
    }
}
