/*
 * Posts a high-priority reminder notification when a broadcast arrives, taking its title, text and
 * id from the intent extras. channel() registers the notification channel on API 26+ before every
 * post, since notifications on those versions need an existing channel. The id, which defaults to
 * 9100, serves as both the PendingIntent request code and the notification id, so a later reminder
 * with the same id replaces the earlier notification and its tap intent.
 */
package sy.dalil.test;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class ReminderReceiver extends BroadcastReceiver {
  static final String CH = "dalil_remind";

  static void channel(Context ctx) {
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // Skips creation when the channel already exists.
      if (nm.getNotificationChannel(CH) == null) {
        NotificationChannel c = new NotificationChannel(CH, "تذكير الرجعة", NotificationManager.IMPORTANCE_HIGH);
        c.setDescription("«طمّن أهلك»: تذكير بساعة الرجعة");
        nm.createNotificationChannel(c);
      }
    }
  }

  @Override
  public void onReceive(Context ctx, Intent in) {
    channel(ctx);
    int id = in.getIntExtra("id", 9100);
    // الإشعار يفتح التطبيق مباشرةً
    Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    // Falls back to an explicit activity intent when the package has no launch intent.
    if (open == null) open = new Intent(ctx, MainActivity.class);
    // NEW_TASK is needed to start an activity from a receiver context, and SINGLE_TOP reuses an
    // activity already on top.
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // UPDATE_CURRENT refreshes the extras of an existing PendingIntent with this id, and a
    // mutability flag is required from API 31.
    PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH)
      .setSmallIcon(R.drawable.ic_stat_durub)
      .setContentTitle(in.getStringExtra("title"))
      .setContentText(in.getStringExtra("text"))
      .setStyle(new NotificationCompat.BigTextStyle().bigText(in.getStringExtra("text")))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setContentIntent(pi);
    try {
      ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, b.build());
    } catch (SecurityException ignored) {
      // لا إذن بعرض الإشعارات: يُتجاهَل
    }
  }
}
