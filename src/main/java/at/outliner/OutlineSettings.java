package at.outliner;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;

import java.util.Date;

import app.util.AppUtil;

public class OutlineSettings implements Cloneable{
   
   /**
    * Returns the color for a 1-based outline level. A theme counts as dark when it is Black or
    * DarkGray, or Automatic while the system is in dark mode on API 29 or later.
    */
   public static int getThemeColor(String colorList, int level, String theme, Context context) {
	      
      // 1. default color
      int defaultColor;
      // The white/black fallback is used only when a custom list is given but has too few entries
      // for the level.
      if (theme.equals("BlackThemeSelector") || theme.equals("DarkGrayThemeSelector") ||
            (theme.equals("AutomaticThemeSelector") && AppUtil.isDarkMode(context) && Build.VERSION.SDK_INT >= 29))
         defaultColor = context.getResources().getColor(R.color.white);
      else defaultColor = context.getResources().getColor(R.color.black);
      
      // 2. specific color
      if (colorList == null) {
         // Without a custom list, levels 1-6 use the theme's six level colors, and levels 7-12
         // reuse them in order (level 8 gives Level2). Any other level gets plain white on dark
         // themes or black otherwise.
         if (theme.equals("BlackThemeSelector") || theme.equals("DarkGrayThemeSelector") ||
             (theme.equals("AutomaticThemeSelector") && AppUtil.isDarkMode(context) && Build.VERSION.SDK_INT >= 29)) {
            switch (level) {
               case 1: return context.getResources().getColor(R.color.foregroundDarkLevel1);
               case 2: return context.getResources().getColor(R.color.foregroundDarkLevel2);
               case 3: return context.getResources().getColor(R.color.foregroundDarkLevel3);
               case 4: return context.getResources().getColor(R.color.foregroundDarkLevel4);
               case 5: return context.getResources().getColor(R.color.foregroundDarkLevel5);
               case 6: return context.getResources().getColor(R.color.foregroundDarkLevel6);
               case 7: return context.getResources().getColor(R.color.foregroundDarkLevel1);
               case 8: return context.getResources().getColor(R.color.foregroundDarkLevel2);
               case 9: return context.getResources().getColor(R.color.foregroundDarkLevel3);
               case 10: return context.getResources().getColor(R.color.foregroundDarkLevel4);
               case 11: return context.getResources().getColor(R.color.foregroundDarkLevel5);
               case 12: return context.getResources().getColor(R.color.foregroundDarkLevel6);
               default: return context.getResources().getColor(R.color.white);
            }
         }
         else {
            switch (level) {
               case 1: return context.getResources().getColor(R.color.foregroundLightLevel1);
               case 2: return context.getResources().getColor(R.color.foregroundLightLevel2);
               case 3: return context.getResources().getColor(R.color.foregroundLightLevel3);
               case 4: return context.getResources().getColor(R.color.foregroundLightLevel4);
               case 5: return context.getResources().getColor(R.color.foregroundLightLevel5);
               case 6: return context.getResources().getColor(R.color.foregroundLightLevel6);
               case 7: return context.getResources().getColor(R.color.foregroundLightLevel1);
               case 8: return context.getResources().getColor(R.color.foregroundLightLevel2);
               case 9: return context.getResources().getColor(R.color.foregroundLightLevel3);
               case 10: return context.getResources().getColor(R.color.foregroundLightLevel4);
               case 11: return context.getResources().getColor(R.color.foregroundLightLevel5);
               case 12: return context.getResources().getColor(R.color.foregroundLightLevel6);
               default: return context.getResources().getColor(R.color.black);
            }
         }
      }
      else {
         // The custom list holds comma-separated integer colors parsed by Integer.valueOf, so
         // entries must carry no spaces. Levels past the end wrap around once: with 4 entries,
         // level 6 reads cols[6-4-1] = cols[1], level 8 reads cols[3], and level 9 gets
         // defaultColor.
         String[] cols = colorList.split(",");
         if (cols.length >= level)
            return Integer.valueOf(cols[level-1]);
         else if (cols.length*2 >= level)
            return Integer.valueOf(cols[level-cols.length-1]);
         else 
            return defaultColor;
      }
   }
     
   /**
    * Keys are the outline row's column names. outlineId and the two in-memory fields are not
    * written, and booleans go in as Boolean values.
    */
   public static ContentValues toContentValues(OutlineSettings outlineSettings) {
      ContentValues oSet = new ContentValues();
      
      oSet.put("outlineName", outlineSettings.getOutlineName());
      oSet.put("outlineNote", outlineSettings.getOutlineNote());
      oSet.put("quickEdit", outlineSettings.isQuickEdit());
      oSet.put("showActivityNote", outlineSettings.isShowActivityNote());
      oSet.put("showDueDat", outlineSettings.isShowDueDat());
      oSet.put("showFinished", outlineSettings.isShowFinished());
      oSet.put("autoFinishBranch", outlineSettings.isAutoFinishBranch());
      oSet.put("defaultActivityListFl", outlineSettings.getDefaultActivityListFl());
      oSet.put("lastActivityListFl", outlineSettings.getLastActivityListFl());
      oSet.put("activityNameTextSize", outlineSettings.getActivityNameTextSize());
      oSet.put("activityInfoTextSize", outlineSettings.getActivityInfoTextSize());
      oSet.put("syncFl", outlineSettings.getSyncFl());
      oSet.put("syncId", outlineSettings.getSyncId());
      oSet.put("syncInfo", outlineSettings.getSyncInfo());
      oSet.put("lastSyncInfo1", outlineSettings.getLastSyncInfo1());
      oSet.put("lastSyncInfo2", outlineSettings.getLastSyncInfo2());
      // The (String) cast selects a single put overload, because a bare null matches several; the
      // column is stored as null. Non-null dates are stored as text formatted by
      // AppUtil.dateTimeFormat, and the same applies to lastModDt.
      if (outlineSettings.getLastSyncDt() == null)
         oSet.put("lastSyncDt", (String)null);
      else oSet.put("lastSyncDt", AppUtil.dateTimeFormat.format(outlineSettings.getLastSyncDt()));
      if (outlineSettings.getLastModDt() == null)
         oSet.put("lastModDt", (String)null);
      else oSet.put("lastModDt", AppUtil.dateTimeFormat.format(outlineSettings.getLastModDt()));
      oSet.put("lastSyncInfo3", outlineSettings.getLastSyncInfo3());
      oSet.put("sortNr", outlineSettings.getSortNr());
      oSet.put("lastVisiblePosition",outlineSettings.getLastVisiblePosition());
      oSet.put("colorFl", outlineSettings.getColorFl());
      oSet.put("colorsLevelForeground", outlineSettings.getColorsLevelForeground());
      oSet.put("colorsLevelBackground", outlineSettings.getColorsLevelBackground());
      oSet.put("colorsPriorityForeground", outlineSettings.getColorsPriorityForeground());
      oSet.put("colorsPriorityBackground", outlineSettings.getColorsPriorityBackground());
      oSet.put("autocalcNumVal", outlineSettings.isAutocalcNumVal());
      oSet.put("autocalcDueDat", outlineSettings.isAutocalcDueDat());
      oSet.put("showIcons", outlineSettings.isShowIcons());
      oSet.put("showPriority", outlineSettings.isShowPriority());
      oSet.put("showFavorite", outlineSettings.isShowFavorite());
      oSet.put("showAddButton", outlineSettings.isShowAddButton());
      oSet.put("isInbox", outlineSettings.isInbox());
      oSet.put("isRecycleBin", outlineSettings.isRecycleBin());
      oSet.put("isTemp", outlineSettings.isTemp());
      oSet.put("isRichText", outlineSettings.isRichText());
      oSet.put("openFl", outlineSettings.getOpenFl());
      return oSet;
   }
      
   /**
    * Every new instance starts with lastModDt set to now and lastSyncDt null.
    */
   public OutlineSettings() {
      lastModDt = AppUtil.now();      
   }
   
   /**
    * HtmlExporter treats a negative id as having no stored outline and uses a fresh default
    * instance instead.
    */
   private long outlineId = 0;
   public long getOutlineId() {
      return outlineId;
   }
   public void setOutlineId(long outlineId) {
      this.outlineId = outlineId;
   }
   
   private String outlineName = null;
   public String getOutlineName() {
      return outlineName;
   }
   public void setOutlineName(String name) {
      this.outlineName = name;
   }
   
   private String outlineNote = null;
   public String getOutlineNote() {
      return outlineNote;
   }
   public void setOutlineNote(String note) {
      this.outlineNote = note;
   }

   private boolean quickEdit = false;
   public boolean isQuickEdit() {
      return quickEdit;
   }
   public void setQuickEdit(boolean quickEdit) {
      this.quickEdit = quickEdit;
   }
   
   private boolean showActivityNote = true;
   public boolean isShowActivityNote() {
      return showActivityNote;
   }
   public void setShowActivityNote(boolean showNote) {
      this.showActivityNote = showNote;
   }
   
   
   private boolean showDueDat = true;
   public boolean isShowDueDat() {
      return showDueDat;
   }
   public void setShowDueDat(boolean showDueDat) {
      this.showDueDat = showDueDat;
   }
   
   private boolean showFinished = true;
   public boolean isShowFinished() {
      return showFinished;
   }
   public void setShowFinished(boolean showFinished) {
      this.showFinished = showFinished;
   }
   
   private boolean autoFinishBranch = false;
   public boolean isAutoFinishBranch() {
      return autoFinishBranch;
   }
   public void setAutoFinishBranch(boolean autoFinish) {
      this.autoFinishBranch = autoFinish;
   }
   
   /**
    * Besides the four list names, this field may also hold "last"; see getDefaultActivityListCode.
    */
   private String defaultActivityListFl = "tree";
   public String getDefaultActivityListFl() {
      return defaultActivityListFl;
   }
   public void setDefaultActivityListFl(String defaultActivityListFl) {
      this.defaultActivityListFl = defaultActivityListFl;
   }
   
   private String lastActivityListFl = "tree";
   public String getLastActivityListFl() {
      return lastActivityListFl;
   }
   public void setLastActivityListFl(String lastActivityListFl) {
      this.lastActivityListFl = lastActivityListFl;
   }
   public void setLastActivityListType(int lastActivityList) {
      if (lastActivityList == 3) 
         this.lastActivityListFl = "tree";
      else if (lastActivityList == 4) 
         this.lastActivityListFl = "due";
      else if (lastActivityList == 5) 
         this.lastActivityListFl = "todo";
      else if (lastActivityList == 6) 
         this.lastActivityListFl = "hashtag";
      else this.lastActivityListFl = "tree";
   }
   /**
    * Inverse of setLastActivityListType: "due" gives 4, and an unknown name falls back to 3, the
    * same as "tree".
    */
   public int getLastActivityListCode() {
      if (lastActivityListFl.compareTo("tree") == 0)
         return 3;
      if (lastActivityListFl.compareTo("due") == 0)
         return 4;
      if (lastActivityListFl.compareTo("todo") == 0)
         return 5;
      if (lastActivityListFl.compareTo("hashtag") == 0)
         return 6;
      return 3;
   }
   /**
    * Same mapping as getLastActivityListCode, plus "last", which gives 7. setLastActivityListType
    * turns 7 back into "tree".
    */
   public int getDefaultActivityListCode() {
      if (defaultActivityListFl.compareTo("tree") == 0)
         return 3;
      if (defaultActivityListFl.compareTo("due") == 0)
         return 4;
      if (defaultActivityListFl.compareTo("todo") == 0)
         return 5;
      if (defaultActivityListFl.compareTo("hashtag") == 0)
         return 6;
      if (defaultActivityListFl.compareTo("last") == 0)
         return 7;
      return 3;
   }

   private int activityNameTextSize = 20;
   public int getActivityNameTextSize() {
      return activityNameTextSize;
   }
   public void setActivityNameTextSize(int activityNameTextSize) {
      this.activityNameTextSize = activityNameTextSize;
   }
   
   private int activityInfoTextSize = 12;
   public int getActivityInfoTextSize() {
      return activityInfoTextSize;
   }
   public void setActivityInfoTextSize(int activityInfoTextSize) {
      this.activityInfoTextSize = activityInfoTextSize;
   }

   /**
    * Defaults to "-". HtmlExporter checks whether this value contains "treeline" to decide how
    * notes are escaped.
    */
   private String syncFl = "-";
   public String getSyncFl() {
      return syncFl;
   }
   public void setSyncFl(String syncFl) {
      this.syncFl = syncFl;
   }
   /**
    * Alias of getSyncFl; both read the same field.
    */
   public String getSyncType() { return getSyncFl(); }
   
   private long syncId = 0;
   public long getSyncId() {
      return syncId;
   }
   public void setSyncId(long syncId) {
      this.syncId = syncId;
   }

   private String syncInfo;
   public String getSyncInfo() {
      return syncInfo;
   }
   public void setSyncInfo(String syncInfo) {
      this.syncInfo = syncInfo;
   }
   
   private String lastSyncInfo1;
   public void setLastSyncInfo1(String s) {this.lastSyncInfo1 = s;}
   public String getLastSyncInfo1() {return lastSyncInfo1;}
   
   private String lastSyncInfo2;
   public void setLastSyncInfo2(String s) {this.lastSyncInfo2 = s;}
   public String getLastSyncInfo2() {return lastSyncInfo2;}
   /**
    * Appends "id, " to lastSyncInfo2, starting from an empty string when the field is null. An id
    * of zero or below is ignored and leaves null as null. Example: null, then 12, then 7 gives
    * "12, 7, ".
    */
   public void addDeletedSyncId(long id) {
      String s = getLastSyncInfo2();
      if (s == null && id > 0) s = "";
      if (id > 0) s += id + ", ";
      setLastSyncInfo2(s);
   }
   /**
    * The separator is a bare "," with no space, unlike addDeletedSyncId. Null or empty info
    * leaves the value untouched.
    */
   public void addDeletedRemoteId(String info) {
      // Example: null, then "a", then "b" gives "a,b,".
      String s = getLastSyncInfo2();
      if (s == null && (info != null && info.length() > 0)) s = "";
      if (info != null && info.length() > 0) s += info + ",";
      setLastSyncInfo2(s);
   }
   
   private String lastSyncInfo3;
   public void setLastSyncInfo3(String s) {this.lastSyncInfo3 = s;}
   public String getLastSyncInfo3() {return lastSyncInfo3;}


   private Date lastSyncDt = null;
   public Date getLastSyncDt() {
      return lastSyncDt;
   }
   public void setLastSyncDt(Date lastSyncDt) {
      this.lastSyncDt = lastSyncDt;
   }
   /** No sync yet: the last sync date is Date(0), read back from the database shifted by up to a day of time zone offset. */
   public boolean isNeverSynced() {
      // 86400000 ms is 24 hours. lastSyncDt must be set first, because a new instance holds null.
      return Math.abs(lastSyncDt.getTime()) < 86400000;
   }
   
   private Date lastModDt = null;
   public Date getLastModDt() {
      return lastModDt;
   }
   public void setLastModDt(Date lastModDt) {
      // Null is replaced by the current time, so lastModDt stays non-null from construction on.
      if (lastModDt == null) this.lastModDt = AppUtil.now();
      else this.lastModDt = lastModDt;
   }
   
   private int sortNr = 0;
   public int getSortNr() {
      return sortNr;
   }
   public void setSortNr(int sortNr) {
      this.sortNr = sortNr;
   }
   
   private int lastVisiblePosition = 0;
   public int getLastVisiblePosition() {return lastVisiblePosition;}
   public void setLastVisiblePosition(int lastVisiblePosition) {this.lastVisiblePosition = lastVisiblePosition;}
   
   private String colorFl = "-";
   public String getColorFl() {return colorFl;}
   public void setColorFl(String colorFl) {this.colorFl = colorFl;}
   
   private String colorsLevelForeground = null;
   public String getColorsLevelForeground() {return colorsLevelForeground;}
   public void setColorsLevelForeground(String colorsLevelForeground) {
      this.colorsLevelForeground = colorsLevelForeground;
   }
   
   private String colorsLevelBackground = null;
   public String getColorsLevelBackground() {return colorsLevelBackground;}
   public void setColorsLevelBackground(String colorsLevelBackground) {
      this.colorsLevelBackground = colorsLevelBackground;
   }
   
   private String colorsPriorityForeground = null;
   public String getColorsPriorityForeground() {return colorsPriorityForeground;}
   public void setColorsPriorityForeground(String colorsPriorityForeground) {
      this.colorsPriorityForeground = colorsPriorityForeground;
   }
   
   private String colorsPriorityBackground = null;
   public String getColorsPriorityBackground() {return colorsPriorityBackground;}
   public void setColorsPriorityBackground(String colorsPriorityBackground) {
      this.colorsPriorityBackground = colorsPriorityBackground;
   }
   
   private boolean autocalcNumVal = false;
   public boolean isAutocalcNumVal() {return autocalcNumVal;}
   public void setAutocalcNumVal(boolean autocalcNumVal) {this.autocalcNumVal = autocalcNumVal;}
   
   private boolean autocalcDueDat = false;
   public boolean isAutocalcDueDat() {return autocalcDueDat;}
   public void setAutocalcDueDat(boolean autocalcDueDat) {this.autocalcDueDat = autocalcDueDat;}
   
   private boolean showIcons = false;
   public boolean isShowIcons() {return showIcons;}
   public void setShowIcons(boolean showIcons) {this.showIcons = showIcons;}
   
   private boolean showPriority = false;
   public boolean isShowPriority() {return showPriority;}
   public void setShowPriority(boolean showPriority) {this.showPriority = showPriority;}
   
   private boolean showFavorite = false;
   public boolean isShowFavorite() {return showFavorite;}
   public void setShowFavorite(boolean showFavorite) {this.showFavorite = showFavorite;}
   
   private boolean showAddButton = false;
   public boolean isShowAddButton() {return showAddButton;}
   public void setShowAddButton(boolean showAddButton){this.showAddButton = showAddButton;}
   
   private boolean isInbox = false;
   public boolean isInbox() {return isInbox;}
   public void setInbox(boolean isInbox) {this.isInbox = isInbox;}
   
   private boolean isRecycleBin = false;
   public boolean isRecycleBin() {return isRecycleBin;}
   public void setRecycleBin(boolean isRecycleBin) {this.isRecycleBin = isRecycleBin;}
   
   private boolean isTemp = false;
   public boolean isTemp() {return isTemp;}
   public void setTemp(boolean isTemp) {this.isTemp = isTemp;}
   
   /**
    * HtmlExporter also reads this flag to choose how notes are escaped.
    */
   private boolean isRichText = false;
   public boolean isRichText() {return isRichText;}
   public void setRichText(boolean isRichText) {this.isRichText = isRichText;}
   
   private String openFl = "open";
   public String getOpenFl() {return openFl;}
   public void setOpenFl(String openFl) {this.openFl = openFl;}
   
   
   
   
   //////////////////////////////////
   //
   // transient data,
   // not stored in DB
   private int lastSelectionIndex = 0;
   public int getLastSelectionIndex() {return lastSelectionIndex;}
   public void setLastSelectionIndex(int lastSelectionIndex) {this.lastSelectionIndex = lastSelectionIndex;}
   
   private int lastRowCount = 0;
   public int getLastRowCount() {return lastRowCount;}
   public void setLastRowCount(int lastRowCount) {this.lastRowCount = lastRowCount;}   

   /** 
    * return shallow copy
    */
   @Override
   public OutlineSettings clone() throws CloneNotSupportedException {
     // Strings are immutable, but the two Date fields are shared by the copy and the original, so
     // changing a Date in place is seen by both.
     return (OutlineSettings)super.clone();
   }
   
   
}
