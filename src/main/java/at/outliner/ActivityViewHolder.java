/*
 * Caches the child views of one outline row, looking each up by id on first request and reusing it
 * afterwards. It also records the default text colour of the activity name from whichever name
 * view is fetched first.
 */
package at.outliner;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivityViewHolder {

    /**
     * The row's root view. Every lookup searches below it, so it must contain the ids used by the
     * getters.
     */
    View itemView;


    LinearLayout activityRow = null;

    LinearLayout intention = null;

    ImageView collapseIcon = null;


    CheckBox finishedCheckBox = null;

    TextView activityNameLabel = null;

    ActionEditText activityNameText = null;

    TextView activityNoteLabel = null;

    TextView dueDateLabel = null;

    TextView finishPercentageLabel = null;

    ImageView noteIcon = null;

    ImageView dragHandle = null;

    /**
     * Stays 0 until getActivityNameLabel or getActivityNameText is first called. After that it
     * holds the text colour that view had when first fetched, which is useful for restoring the
     * colour after a change.
     */
    int activityNameColor = 0;

    ActivityViewHolder(View itemView) {
        this.itemView = itemView;
    }

    TextView getActivityNameLabel() {
        // The colour is read only on the first lookup, so later colour changes to the label do not
        // overwrite the saved value. If the layout lacks this id, getCurrentTextColor fails on
        // null.
        if (activityNameLabel == null){
            activityNameLabel = (TextView) itemView.findViewById(R.id.activityNameLabel);
            activityNameColor = activityNameLabel.getCurrentTextColor();
        }
        return activityNameLabel;
    }

    int getActivityNameColor() {
        return activityNameColor;
    }

    ActionEditText getActivityNameText() {
        if (activityNameText == null) {
            activityNameText = (ActionEditText) itemView.findViewById(R.id.activityNameText);
            // Also writes activityNameColor, so whichever name view is fetched first sets the
            // saved colour and a later first fetch of the other view replaces it.
            activityNameColor = activityNameText.getCurrentTextColor();
        }
        return activityNameText;
    }

    TextView getActivityNoteLabel() {
        if (activityNoteLabel == null)
            activityNoteLabel = (TextView) itemView.findViewById(R.id.activityNoteLabel);
        return activityNoteLabel;
    }

    LinearLayout getActivityRow() {
        // A missing id is not cached, so each call repeats the search and returns null.
        if (activityRow == null)
            activityRow = (LinearLayout) itemView.findViewById(R.id.activityRow);
        return activityRow;
    }

    ImageView getCollapseIcon() {
        if (collapseIcon == null)
            collapseIcon = (ImageView) itemView.findViewById(R.id.collapseIcon);
        return collapseIcon;
    }


    ImageView getDragHandle() {
        if (dragHandle == null)
            dragHandle = (ImageView) itemView.findViewById(R.id.drag_handle);
        return dragHandle;
    }


    TextView getDueDateLabel() {
        if (dueDateLabel == null)
            dueDateLabel = (TextView) itemView.findViewById(R.id.dueDatLabel);
        return dueDateLabel;
    }

    TextView getFinishPercentageLabel() {
        if (finishPercentageLabel == null)
            finishPercentageLabel = (TextView) itemView.findViewById(R.id.finishPercentageLabel);
        return finishPercentageLabel;
    }

    CheckBox getFinishedCheckBox() {
        if (finishedCheckBox == null)
            finishedCheckBox = (CheckBox) itemView.findViewById(R.id.finishedCB);
        return finishedCheckBox;
    }

    LinearLayout getIntention() {
        if (intention == null)
            intention = (LinearLayout) itemView.findViewById(R.id.intention);
        return intention;
    }

    ImageView getNoteIcon() {
        if (noteIcon == null)
            noteIcon = (ImageView) itemView.findViewById(R.id.noteIcon);
        return noteIcon;
    }
}
