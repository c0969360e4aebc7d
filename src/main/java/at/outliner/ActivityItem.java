/*
 * Holds one outline entry as a plain data object and maps it to database column values. The
 * constructor fills defaults and gives the entry a negative row id. toContentValues reads through
 * the getters, so date getters that hide placeholder dates also decide which dates are stored as
 * null. equals and hashCode cover the same field set, so items can be used as keys or compared
 * after a clone. Setters for createdDate and lastModified replace null with the current time.
 */
package at.outliner;

import android.content.ContentValues;

import app.util.AppUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * stores activity item data for an activityItem instance of the outliner view
 *
 */
public class ActivityItem implements Cloneable, Serializable {
	// rowId is the database ID
	long rowId;
	String activityName = "Activity";
	String activityNote;
	String activityType = "todo";
	boolean visible = true;
	boolean collapsed = false;
	String context = null;
	Date createdDate;
	Date dueDate;
	boolean finished = false;
	Date finishedDate;
	int intentionPos;
	Date lastModified;
	Date reminderDate = null;
	String color;
	long outlineId;
	/**
	 * Defaults to 2, and the constructor sets 2 again; setPriorityColor accepts 0..7 for its
	 * colour bits.
	 */
	int priority = 2;
	int rowPos;
	boolean archived = false;

	Date startDate;
	/**
	 * Zero until assigned; it is written to "syncId" as is and takes part in equals and hashCode.
	 */
	long syncId = 0;


	/**
	 * Object.clone copies fields shallowly, so the clone shares the same Date objects as the
	 * source; replace a date with a new Date instead of mutating it.
	 */
	@Override
	public ActivityItem clone() throws CloneNotSupportedException {
		return (ActivityItem)super.clone();
	}

	/**
	 * Builds the column map for insert or update. Dates go through the getters, so a null date or
	 * one at or before AppUtil.ONE_DAY_MILLIS after the epoch is written as SQL NULL. visible,
	 * archived, reminderDate and lastSyncDt are not part of the map.
	 */
	public static ContentValues toContentValues(ActivityItem activityItem) {
		ContentValues initialValues = new ContentValues();
		// A new entry has rowId = -now, so "_id" is left out and the database can assign one.
		if (activityItem.getRowId() > 0)
		initialValues.put("_id", activityItem.getRowId());

		initialValues.put("outline_id", activityItem
				.getOutlineId());
		initialValues.put("rowPos", activityItem.getRowPos());
		initialValues.put("intentionPos", activityItem
				.getIntentionPos());
		initialValues.put("collapsed", activityItem
				.isCollapsed());
		initialValues.put("activityName", activityItem
				.getActivityName());
		initialValues.put("activityNote", activityItem
				.getActivityNote());
		initialValues.put("finished", activityItem.isFinished());

		// The explicit (String) null keeps the key with a NULL value, so an update clears the
		// column instead of leaving it unchanged.
		if (activityItem.getDueDate() == null)
			initialValues.put("dueDat", (String) null);
		else
			initialValues.put("dueDat", AppUtil.isoDateFormat
					.format(activityItem.getDueDate()));

		if (activityItem.getStartDate() == null)
			initialValues.put("startDat", (String) null);
		else
			initialValues.put("startDat", AppUtil.isoDateFormat
					.format(activityItem.getStartDate()));

		if (activityItem.getFinishedDate() == null)
			initialValues.put("finishedDat", (String) null);
		else
			initialValues.put("finishedDat", AppUtil.isoDateFormat
					.format(activityItem.getFinishedDate()));

		if (activityItem.getCreatedDate() == null)
			initialValues.put("createdDat", (String) null);
		else
			initialValues.put("createdDat", AppUtil.isoDateFormat
					.format(activityItem.getCreatedDate()));

		initialValues.put("priority", activityItem.getPriority());
		initialValues.put("context", activityItem.getContext());
		initialValues.put("activityTypeFl", activityItem
				.getActivityType());
		initialValues.put("syncId", activityItem.getSyncId());
		// The colour string is stored in the "lastSyncInfo" column.
		initialValues.put("lastSyncInfo", activityItem.getColor());

		// lastModified uses dateTimeFormat rather than the ISO date format used for the other
		// dates, so the stored value keeps the time of day.
		if (activityItem.getLastModified() == null)
			initialValues.put("lastModDt", (String) null);
		else
			initialValues.put("lastModDt", AppUtil.dateTimeFormat
					.format(activityItem.getLastModified()));

		return initialValues;
	}


	public ActivityItem(String activityName) {
		// The negative current time in milliseconds gives an id that cannot clash with positive
		// database ids. Two entries built in the same millisecond get the same value.
		rowId = (-AppUtil.now().getTime());
		this.activityName = activityName;
		this.collapsed = false;
		this.setIntentionPos(1);
		this.dueDate = null;
		// Passing now means the null branch of setCreatedDate is not taken, so the full time is
		// kept here.
		setCreatedDate(AppUtil.now());
		this.setActivityType("todo");
		this.priority = 2;
		this.lastModified = AppUtil.now();
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
	}


	public void setContext(String context) {
		this.context = context;
	}


	public void setCreatedDate(final Date createdDate) {
		this.createdDate = createdDate;
		// A null argument falls back to today at 00:00:00. The milliseconds from now() are not
		// cleared, so two such dates made at different moments on the same day can still differ.
		if (createdDate == null) {
			this.createdDate = AppUtil.now();
			this.createdDate.setHours(0);
			this.createdDate.setMinutes(0);
			this.createdDate.setSeconds(0);
		}
	}

	public void setDueDate(final Date dueDate) {
		this.dueDate = dueDate;
	}


	public void setFinished(boolean b) {
		this.finished = b;
	}


	public void setFinishedDate(Date finishedDate) {
		this.finishedDate = finishedDate;
	}

	/**
	 * @param intentionPos
	 *            the indentPos to set
	 */
	public void setIntentionPos(final int intentionPos) {
		this.intentionPos = intentionPos;
	}

	/**
	 * @param lastModified
	 *            the lastModified to set
	 */
	public void setLastModified(final Date lastModified) {
		// A null argument falls back to the current time, so this field is set again whenever this
		// setter is called.
		this.lastModified = (lastModified == null ? AppUtil.now() : lastModified);
	}

	public void setReminderDate(Date reminderDate) {
		this.reminderDate = reminderDate;
	}


	public void setColor(String color) {
		this.color = color;
	}
	Date lastSyncDt;
	public void setLastSyncDt(Date lastSyncDt) { this.lastSyncDt = lastSyncDt; }


	/**
	 * sets the color bits representative for the priority
	 * @param priority priority value [0..7]
	 */
	public void setPriorityColor(final int priority)
	{
		// The starting bits come from the current colour when it begins with "#". Otherwise they
		// start at 0, so a null colour becomes just the priority bits.
		long newRGB = 0L;
		String origColor = getColor();
		if ((origColor != null) && (origColor.startsWith("#", 0)))
			newRGB = Long.parseLong(origColor.substring(1), 16);

		// The switch ORs one fixed mask into the existing bits, so bits that are already set stay
		// set. Calling it again with a different priority adds masks rather than replacing them. A
		// priority outside 0..7 leaves the bits unchanged.
		switch (priority) {
		case (0):
		case (1):
			newRGB = newRGB | 0x200;
			break;
		case (2):
		case (3):
			newRGB = newRGB | 0x40;
			break;
		case (4):
			newRGB = newRGB | 0x310C38;
			break;
		case (5):
			newRGB = newRGB | 0x420;
			break;
		case (6):
			newRGB = newRGB | 0x4;
			break;
		case (7):
			newRGB = newRGB | 0x242;
			break;
		}
		// Long.toHexString drops leading zeros. For example, colour "#10" with priority 2 gives
		// 0x10 | 0x40 = 0x50, stored as "#50".
		setColor("#" + Long.toHexString(newRGB));
	}

	public void setOutlineId(final long outlineId) {
		this.outlineId = outlineId;
	}

	public void setPriority(final int priority) {
		this.priority = priority;
	}

	public void setRowPos(final int rowPos) {
		this.rowPos = rowPos;
	}

	public void setArchived(final boolean archived) {
		this.archived = archived;
	}

	public void setRowId(final long rowId) {
		this.rowId = rowId;
	}

	public void setActivityName(final String activityName) {
		this.activityName = activityName;
	}

	public void setActivityNote(final String activityNote) {
		this.activityNote = activityNote;
	}

	public void setStartDate(final Date startDate) {
		this.startDate = startDate;
	}

	public void setSyncId(long syncId) {
		this.syncId = syncId;
	}

	public long getRowId() {
		return rowId;
	}

	public String getActivityName() {
		return activityName;
	}

	public String getActivityNote() {
		return activityNote;
	}

	/**
	 * Compares the raw fields, not the filtered date getters, so a placeholder date still counts.
	 * lastSyncDt is not compared.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ActivityItem other = (ActivityItem) obj;
		if (rowId != other.rowId)
			return false;
		if (activityName == null) {
			if (other.activityName != null)
				return false;
		} else if (!activityName.equals(other.activityName))
			return false;
		if (activityNote == null) {
			if (other.activityNote != null)
				return false;
		} else if (!activityNote.equals(other.activityNote))
			return false;
		if (activityType == null) {
			if (other.activityType != null)
				return false;
		} else if (!activityType.equals(other.activityType))
			return false;
		if (visible != other.visible)
			return false;
		if (collapsed != other.collapsed)
			return false;
		if (context == null) {
			if (other.context != null)
				return false;
		} else if (!context.equals(other.context))
			return false;
		if (createdDate == null) {
			if (other.createdDate != null)
				return false;
		} else if (!createdDate.equals(other.createdDate))
			return false;
		if (dueDate == null) {
			if (other.dueDate != null)
				return false;
		} else if (!dueDate.equals(other.dueDate))
			return false;
		if (finished != other.finished)
			return false;
		if (finishedDate == null) {
			if (other.finishedDate != null)
				return false;
		} else if (!finishedDate.equals(other.finishedDate))
			return false;
		if (intentionPos != other.intentionPos)
			return false;
		if (lastModified == null) {
			if (other.lastModified != null)
				return false;
		} else if (!lastModified.equals(other.lastModified))
			return false;
		if (reminderDate == null) {
			if (other.reminderDate != null)
				return false;
		} else if (!reminderDate.equals(other.reminderDate))
			return false;
		if (color == null) {
			if (other.color != null)
				return false;
		} else if (!color.equals(other.color))
			return false;
		if (outlineId != other.outlineId)
			return false;
		if (priority != other.priority)
			return false;
		if (rowPos != other.rowPos)
			return false;
		if (archived != other.archived)
			return false;

		if (startDate == null) {
			if (other.startDate != null)
				return false;
		} else if (!startDate.equals(other.startDate))
			return false;
		return syncId == other.syncId;
	}

	public String getActivityType() {
		return activityType;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	/**
	 * Mixes the same fields that equals compares, each multiplied into a running 31-based sum.
	 * Booleans use 1231/1237 and longs fold their high and low halves, matching Boolean.hashCode
	 * and Long.hashCode.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (rowId ^ (rowId >>> 32));
		result = prime * result
				+ ((activityName == null) ? 0 : activityName.hashCode());
		result = prime * result
				+ ((activityNote == null) ? 0 : activityNote.hashCode());
		result = prime * result
				+ ((activityType == null) ? 0 : activityType.hashCode());
		result = prime * result + (visible ? 1231 : 1237);
		result = prime * result + (collapsed ? 1231 : 1237);
		result = prime * result + ((context == null) ? 0 : context.hashCode());
		result = prime * result
				+ ((createdDate == null) ? 0 : createdDate.hashCode());
		result = prime * result + ((dueDate == null) ? 0 : dueDate.hashCode());
		result = prime * result + (finished ? 1231 : 1237);
		result = prime * result
				+ ((finishedDate == null) ? 0 : finishedDate.hashCode());
		result = prime * result + intentionPos;
		result = prime * result
				+ ((lastModified == null) ? 0 : lastModified.hashCode());
		result = prime * result
				+ ((reminderDate == null) ? 0 : reminderDate.hashCode());
		result = prime * result + ((color == null) ? 0 : color.hashCode());
		result = prime * result + (int) (outlineId ^ (outlineId >>> 32));
		result = prime * result + priority;
		result = prime * result + rowPos;
		result = prime * result + (archived ? 1231 : 1237);
		result = prime * result
				+ ((startDate == null) ? 0 : startDate.hashCode());
		result = prime * result
				+ (int) (syncId ^ (syncId >>> 32));
		return result;
	}

	/**
	 * @return the context
	 */
	public String getContext() {
		return context;
	}

	/**
	 * @return the createdDate
	 */
	public Date getCreatedDate() {
		// Dates at or before AppUtil.ONE_DAY_MILLIS after the epoch are reported as absent. The
		// same rule applies in getDueDate, getFinishedDate and getStartDate, so small stored
		// values act like null.
		if (createdDate == null
				|| createdDate.compareTo(new Date(AppUtil.ONE_DAY_MILLIS)) <= 0)
			return null;
		return createdDate;
	}

	/**
	 * @return the dueDate
	 */
	public Date getDueDate() {
		if (dueDate == null
				|| dueDate.compareTo(new Date(AppUtil.ONE_DAY_MILLIS)) <= 0)
			return null;
		return dueDate;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * @return the finishedDate
	 */
	public Date getFinishedDate() {
		if (finishedDate == null
				|| finishedDate.compareTo(new Date(AppUtil.ONE_DAY_MILLIS)) <= 0)
			return null;
		return finishedDate;
	}

	/**
	 * @return the indentPos
	 */
	public int getIntentionPos() {
		return intentionPos;
	}

	/**
	 * @return the lastModified
	 */
	public Date getLastModified() {
		// Unlike the other date getters, this returns the field unfiltered.
		return lastModified;
	}

	/**
	 * @return the color
	 */
	public String getColor() {
		return color;
	}

	/**
	 * @return the outlineId
	 */
	public long getOutlineId() {
		return outlineId;
	}

	/**
	 * @return the priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @return the rowPos
	 */
	public int getRowPos() {
		return rowPos;
	}

	public boolean isArchived() {
		return archived;
	}


	/**
	 * @return the startDate
	 */
	public Date getStartDate() {
		if (startDate == null
				|| startDate.compareTo(new Date(AppUtil.ONE_DAY_MILLIS)) <= 0)
			return null;
		return startDate;
	}


	public long getSyncId() {
		return syncId;
	}
}
