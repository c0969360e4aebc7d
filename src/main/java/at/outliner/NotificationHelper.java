/*
 * Wraps the NotificationChannel constructor in a static helper, passing ID, name and importance
 * through.
 */
package at.outliner;

import android.app.NotificationChannel;

abstract public class NotificationHelper {
	
   public static NotificationChannel createChannel(String channelID, CharSequence name, int importance) {
      
      return new NotificationChannel(channelID, name, importance);
   }

}
