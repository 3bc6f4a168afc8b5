package jp.pelveno.craftica.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.File;
import java.util.function.Predicate;

import jp.pelveno.craftica.ai.stubs.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest extends AppTestBase {
  private static final File NEWER = new File(Host.stubs(), "Craftica-AI-1.0.1.apk");
  @Before
  public void withdrawRelease() throws Exception {
    settle();
    Host.service().withdraw();
  }

  @After
  public void withdrawAgain() {
    Host.service().withdraw();
  }

  /** Waits until the state passes this test, and gives it. */
  private JSONObject waitFor(String what, Predicate<JSONObject> done) throws Exception {
    for (var tries = 0; tries < 600; tries++) {
      var state = (JSONObject) page.value("updateState", "{}");
      if (done.test(state)) {
        return state;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("The state did not reach " + what);
  }

  /** Waits until no check or download runs, and gives the state. */
  private JSONObject settle() throws Exception {
    return waitFor("the end of the check", state -> !state.optString("phase").matches("checking|downloading"));
  }

  private JSONObject check() throws Exception {
    page.value("checkUpdates", "{}");
    return settle();
  }

  /** Waits until the state shows this message or an error. */
  private JSONObject until(String message) throws Exception {
    return waitFor(message, state -> state.optString("message").equals(message)
        || state.optString("phase").equals("error"));
  }

  @Test
  public void reportsNoReleaseAndTheLatestBuild() throws Exception {
    var state = check();
    assertEquals("idle", state.getString("phase"));
    assertEquals("配布された更新情報はまだありません。", state.getString("message"));
    var service = Host.service();
    service.release(service.catalog(NEWER, "1.0.0", 1), NEWER, null);
    assertEquals("latest", check().getString("phase"));
  }

  @Test
  public void installsANewerBuildThroughPackageInstaller() throws Exception {
    shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    Host.publish(page.activity, NEWER);
    var available = check();
    assertEquals("available", available.getString("phase"));
    assertEquals("1.0.1", available.getString("nextVersion"));
    page.value("installUpdate", "{}");
    var ready = until("Androidの確認画面で更新を適用してください。");
    assertEquals("ready", ready.getString("phase"));
    var installer = page.activity.getPackageManager().getPackageInstaller();
    var session = installer.getAllSessions().get(0);
    assertEquals(page.activity.getPackageName(), session.getAppPackageName());
    shadowOf(installer).setSessionFails(session.getSessionId());
    Host.idle();
    assertEquals("更新を適用できませんでした。", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadsByItselfOnAnUnmeteredNetwork() throws Exception {
    Host.unmetered();
    Host.publish(page.activity, NEWER);
    var state = check();
    assertEquals("ready", state.getString("phase"));
    assertEquals(100, state.getInt("percent"));
  }

  @Test
  public void refusesBadSignaturesOtherChannelsAndOtherSigners() throws Exception {
    var service = Host.service();
    service.release(service.catalog(NEWER, "1.0.1", 2), NEWER, new byte[64]);
    assertEquals("error", check().getString("phase"));
    service.release(service.catalog(NEWER, "1.0.1", 2).put("channel", "stable"), NEWER, null);
    assertEquals("error", check().getString("phase"));
    Host.unmetered();
    Host.publish(page.activity, new File(Host.stubs(), "other-key/Craftica-AI-1.0.1.apk"));
    assertEquals("error", check().getString("phase"));
  }

  @Test
  public void asksForInstallPermissionFirst() throws Exception {
    shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
    Host.publish(page.activity, NEWER);
    check();
    page.value("installUpdate", "{}");
    assertEquals("ready", until("Androidの設定でこのアプリからの更新を許可してから、もう一度適用してください。")
        .getString("phase"));
    Host.idle();
    var settings = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + page.activity.getPackageName(), settings.getDataString());
  }

  @Test
  public void receiverStartsTheConfirmStep() {
    var confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    new UpdateInstallReceiver().onReceive(page.activity, new Intent(UpdateInstallReceiver.RESULT)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm));
    var started = shadowOf(page.activity.getApplication()).getNextStartedActivity();
    assertNotNull(started);
    assertEquals(confirm.getAction(), started.getAction());
  }
}
