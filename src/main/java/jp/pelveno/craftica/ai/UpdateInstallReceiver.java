/*
 * Handles the update install result broadcast: it opens the installer's confirmation screen when
 * user action is pending, and shows a toast for any result other than success.
 */
package jp.pelveno.craftica.ai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public final class UpdateInstallReceiver extends BroadcastReceiver {
  static final String RESULT = "jp.pelveno.craftica.ai.UPDATE_RESULT";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!RESULT.equals(intent.getAction())) {
      return;
    }
    // A missing status counts as failure and so shows the toast.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      var confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      if (confirm != null) {
        // NEW_TASK is required because a receiver's context is not an activity.
        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
    } else if (status != PackageInstaller.STATUS_SUCCESS) {
      Toast.makeText(context, "更新を適用できませんでした。", Toast.LENGTH_LONG).show();
    }
  }
}
