/*
 * Renders an ordered, flat list of activities as a UTF-8 HTML page, in either a nested-bullet
 * layout or a layout with one heading per item. The layout comes from the htmlStyle preference,
 * which is read once when the exporter is built. writeHtml dispatches on that value, and any
 * unknown value falls back to bullets. Both writers load the outline's name, note and rich-text
 * and sync flags from the database, and emit the same head, style sheet and title block. They then
 * walk the list in order, using each item's getIntentionPos value as its depth, and close the
 * writer at the end, which also closes the stream passed in.
 */
package at.outliner;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;

import app.util.AppUtil;

public class HtmlExporter {
   
   Context context;
   
   /**
    * Package-private. The style is fixed for the lifetime of this instance, so a later change to
    * the preference only takes effect in a new exporter.
    */
   HtmlExporter(Context context) {
      this.context = context;
      preferences = PreferenceManager.getDefaultSharedPreferences(context);
      htmlStyle = preferences.getString("htmlStyle", "bullet");

   }
   
   /**
    * Defines the generalHeader and infoString IDs shared by both layouts. Only the headings layout
    * writes an element with id infoString.
    */
   private String getStyleSheet() {
      String s = "";
      s = "<style type=\"text/css\"><!--\n";
      s += "   #generalHeader {\n";
      s += "      font-size:200%;\n";
      s += "      font-weight:bold;\n";
      s += "   }\n";
      s += "   #infoString {\n";
      s += "      font-size:75%;\n";
      s += "      font-style:italic;\n";
      s += "   }\n";
      s += "--></style>";
      return s;
   }
   
   /**
    * Builds the detail line from string resources: the finished label and/or the due date in long
    * format, each followed by a space, for example "<finished> <dueDat>: <date> ". It returns an
    * empty string for an unfinished item with no due date, and callers test the length to skip the
    * wrapper.
    */
   private String getInfoString(ActivityItem activity) {
      String s = "";
      if (activity.isFinished())
         s = context.getString(R.string.finished) + " ";
      if (activity.getDueDate() != null) {
         s += context.getString(R.string.dueDat) + ": " + 
              AppUtil.getDateFormat(context, AppUtil.DISPLAY_LONG).format(activity.getDueDate()) + " ";
      }
      return s;
   }
   
   private SharedPreferences preferences;
   private String htmlStyle;
   
   /**
    * Returns whatever the chosen writer returns. Both writers return true or throw IOException.
    */
   public boolean writeHtml(long outlineId, OutputStream fos, ArrayList<ActivityItem> fullList) throws IOException {
      
      switch (htmlStyle) {
         case "bullet": return writeBulletHtml(outlineId, fos, fullList);
         case "headings": return writeHeadingsHtml(outlineId, fos, fullList);
         default: return writeBulletHtml(outlineId, fos, fullList);
      }
   }
   
   /**
    * FileOutputStream creates the file or truncates an existing one. The chosen writer closes it
    * when it completes normally.
    */
   public boolean writeHtmlFile (long outlineId, String filename, ArrayList<ActivityItem> fullList) throws IOException {
      File file = new File(filename);
      FileOutputStream fos = new FileOutputStream(file);
      return writeHtml(outlineId, fos, fullList);
   }
   
   public boolean writeBulletHtml(long outlineId, OutputStream fos, ArrayList<ActivityItem> fullList) throws IOException {
      TreepadDatabase outlinerDB = new TreepadDatabase(context);
      outlinerDB.openDatabase();
      OutlineSettings outlineSettings;
      // A negative outlineId skips the database lookup and uses default settings, whose name and
      // note are null and whose syncFl is "-".
      if (outlineId >= 0)
         outlineSettings = outlinerDB.getOutline(outlineId);
      else outlineSettings = new OutlineSettings();
      // This charset matches the META declaration written into the head just below.
      OutputStreamWriter w = new OutputStreamWriter(fos, Charset.forName("UTF-8"));
      String s;
      s = "<HTML><HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" + 
          "<TITLE>" + AppUtil.escapeHtml(outlineSettings.getOutlineName(), false, true, true, true) + "</TITLE>\n" +
          getStyleSheet() + "\n</HEAD>\n<BODY>\n";
      w.write(s);      
      s = "<p id=\"generalHeader\">" + AppUtil.escapeHtml(outlineSettings.getOutlineName(), false, true, true, true) + "</p>\n" +  
          "<p class=\"MsoNormal\">" + AppUtil.escapeHtml(outlineSettings.getOutlineNote(), false, true, true, true) + "</p>\n" +
          "</br>\n";
      w.write(s);   
      w.write("<ul>");
      for (int i=0; i<fullList.size(); i++) {
         ActivityItem activity = fullList.get(i);
         int level = activity.getIntentionPos(); 
         // Indent is 20pt per level beyond the first: level 1 gives 0pt, level 3 gives 40pt.
         s = "\n<div style=\"margin-left:" + ((level-1)*20) +"pt\">";
         s += "<li><b>" + AppUtil.escapeHtml(activity.getActivityName(), false, true, true, true) + "</b></li>";
         w.write(s);
         
         // This inner div indents the info line and note a further 20pt under the item name. Both
         // divs close at the end of the iteration.
         w.write("<div style=\"margin-left: 20pt\">");

         s = getInfoString(activity);
         if (s.length() > 0) {
            s = "<i><small>" + s + "</small></i><br/>";
            w.write(s);
         }
         
         if (activity.getActivityNote() != null && activity.getActivityNote().length() > 0) {
            // Outlines that are rich text, or whose sync flag contains "treeline", escape the note
            // with the second flag false and then rewrite <strike> tags as <s>. Plain notes use
            // the same flags as names.
            if (outlineSettings.isRichText() || outlineSettings.getSyncFl().contains("treeline"))
               s = "\n<small>" + AppUtil.escapeHtml(activity.getActivityNote(), false, false, true, true).replace("<strike>","<s>").replace("</strike>", "</s>") + "<br/></small>";     
            else s = "\n<small>" + AppUtil.escapeHtml(activity.getActivityNote(), false, true, true, true) + "<br/></small>";
            w.write(s);
         }
         w.write("</div></div>");         
      }
      w.write("</ul>");
      w.write("</BODY></HTML>\n");
      // Closing flushes the writer's buffered output. Without it, the tail of the page could be
      // missing from the stream.
      w.close();
      return true;
   }
 
   
   /**
    * Writes the same head and title block as the bullet layout. Each item then becomes an <hN>
    * element, its detail line becomes a paragraph with id infoString, and its note becomes an
    * MsoNormal paragraph.
    */
   public boolean writeHeadingsHtml(long outlineId, OutputStream fos, ArrayList<ActivityItem> fullList) throws IOException {
      TreepadDatabase outlinerDB = new TreepadDatabase(context);
      outlinerDB.openDatabase();
      OutlineSettings outlineSettings;
      if (outlineId >= 0)
         outlineSettings = outlinerDB.getOutline(outlineId);
      else outlineSettings = new OutlineSettings();
      OutputStreamWriter w = new OutputStreamWriter(fos, Charset.forName("UTF-8"));
      String s;
      s = "<HTML><HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" + 
          "<TITLE>" + AppUtil.escapeHtml(outlineSettings.getOutlineName(), false, true, true, true) + "</TITLE>\n" +
          getStyleSheet() + "\n</HEAD>\n<BODY>\n";
      w.write(s);      
      s = "<p id=\"generalHeader\">" + AppUtil.escapeHtml(outlineSettings.getOutlineName(), false, true, true, true) + "</p>\n" +  
          "<p class=\"MsoNormal\">" + AppUtil.escapeHtml(outlineSettings.getOutlineNote(), false, true, true, true) + "</p>\n" +
          "</br>\n";
      w.write(s);   
      for (int i=0; i<fullList.size(); i++) {
         ActivityItem activity = fullList.get(i);
         // heading level follows the indentation, capped at h6
         int j = activity.getIntentionPos();
         if (activity.getIntentionPos() > 6) j = 6;
         String k = Integer.toString(j);
         // For example, depth 2 gives <h2>name</h2>, and depth 9 is capped to give <h6>name</h6>.
         s = "\n<h" + k + ">" + AppUtil.escapeHtml(activity.getActivityName(), false, true, true, true) + "</h" + k + ">";
         w.write(s);         
         s = getInfoString(activity);
         if (s.length() > 0) {
            s = "\n<p id=\"infoString\">" + s + "</p>";
            w.write(s);
         }
         if ((activity.getActivityNote() != null) && (activity.getActivityNote().length() > 0)) {
            if (outlineSettings.isRichText() || outlineSettings.getSyncFl().contains("treeline"))
               s = "\n<p class=\"MsoNormal\">" +  AppUtil.escapeHtml(activity.getActivityNote(), false, false, true, true).replace("<strike>","<s>").replace("</strike>", "</s>") + "</p>";
            else s = "\n<p class=\"MsoNormal\">" + AppUtil.escapeHtml(activity.getActivityNote(), false, true, true, true) + "</p>";
            w.write(s);
         }
      }
      w.write("\n</BODY></HTML>\n");
      w.close();
      return true;
   }
}
