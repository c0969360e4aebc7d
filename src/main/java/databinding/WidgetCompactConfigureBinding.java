/*
 * Inflates the compact widget's configure layout with no parent. It looks up the buttons,
 * spinners, labels, seek bar and check boxes once and keeps them in final fields for the caller.
 * Instances come only from inflate, and the caller attaches getRoot to its screen.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import at.outliner.R;

/** View binding of layout widget_compact_configure. */
public final class WidgetCompactConfigureBinding {
    private final LinearLayout rootView;

    public final Button saveButton;
    public final Button cancelButton;
    public final Spinner outlineSpinner;
    public final Spinner activityListFlSpinner;
    public final TextView activityListFlLabel;
    public final Spinner fontSizeSpinner;
    public final Spinner themeSpinner;
    public final TextView themeLabel;
    public final TextView transparencyLabel;
    public final AppCompatSeekBar transparencySeekBar;
    public final CheckBox showActivityNoteCheckBox;
    public final CheckBox showDueDateCheckBox;

    /**
     * Each lookup gives null if the layout lacks that id; nothing checks this, so a missing view
     * only shows up when its field is used.
     */
    private WidgetCompactConfigureBinding(LinearLayout rootView) {
        this.rootView = rootView;
        saveButton = rootView.findViewById(R.id.saveButton);
        cancelButton = rootView.findViewById(R.id.cancelButton);
        outlineSpinner = rootView.findViewById(R.id.outlineSpinner);
        activityListFlSpinner = rootView.findViewById(R.id.activityListFlSpinner);
        activityListFlLabel = rootView.findViewById(R.id.activityListFlLabel);
        fontSizeSpinner = rootView.findViewById(R.id.fontSizeSpinner);
        themeSpinner = rootView.findViewById(R.id.themeSpinner);
        themeLabel = rootView.findViewById(R.id.themeLabel);
        transparencyLabel = rootView.findViewById(R.id.transparencyLabel);
        transparencySeekBar = rootView.findViewById(R.id.transparencySeekBar);
        showActivityNoteCheckBox = rootView.findViewById(R.id.showActivityNoteCheckBox);
        showDueDateCheckBox = rootView.findViewById(R.id.showDueDateCheckBox);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static WidgetCompactConfigureBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, nothing is attached here, and the caller must
        // add the root itself, for example with setContentView(getRoot()).
        View root = inflater.inflate(R.layout.widget_compact_configure, null, false);
        // The cast requires the layout's root element to be a LinearLayout; any other root throws
        // ClassCastException here.
        return new WidgetCompactConfigureBinding((LinearLayout) root);
    }
}
