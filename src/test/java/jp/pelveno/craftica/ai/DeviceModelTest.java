package jp.pelveno.craftica.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import jp.pelveno.craftica.ai.stubs.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelTest extends AppTestBase {
  private static final JSONObject DEVICE = new JSONObject(java.util.Map.of("engine", "device"));
  @After
  public void restoreModelHost() {
    Host.modelHost().replacement = null;
  }

  private JSONObject ask(String prompt, Object compare) throws Exception {
    return new JSONObject().put("engine", "device").put("prompt", prompt).putOpt("compare", compare);
  }

  @Test
  public void downloadsTheModelAndAnswersOnceOrTwice() throws Exception {
    assertFalse(((JSONObject) page.value("status", DEVICE)).getBoolean("ready"));
    assertTrue((Boolean) page.value("download", DEVICE));
    var status = (JSONObject) page.value("status", DEVICE);
    assertTrue(status.getBoolean("ready"));
    assertEquals("Craftica Mini", status.getString("name"));
    var one = (JSONArray) page.value("generate", ask("分数の足し算はどうしますか", false));
    assertEquals(1, one.length());
    assertTrue(one.getString(0).contains("分数の足し算はどうしますか"));
    var two = (JSONArray) page.value("generate", ask("分数の足し算はどうしますか", true));
    assertEquals(2, two.length());
    assertNotEquals(two.getString(0), two.getString(1));
  }

  @Test
  public void refusesAWrongDownloadAndLeavesNoPartialFile() throws Exception {
    var message = "モデルを取得できませんでした。通信環境と端末の空き容量を確認してください。";
    Host.modelHost().replacement = new byte[12];
    assertEquals(message, page.error("download", DEVICE));
    var model = new File(page.activity.getNoBackupFilesDir(), "models/craftica-mini-q4.gguf");
    Host.modelHost().replacement = new byte[140];
    assertEquals(message, page.error("download", DEVICE));
    assertFalse(new File(model.getParentFile(), "model.partial").exists());
    assertFalse(model.exists());
  }

  @Test
  public void generateChecksTheQuestionAndTheModel() throws Exception {
    var question = "質問は1\u301c1600文字で入力してください。";
    assertEquals(question, page.error("generate", ask("  ", false)));
    assertEquals(question, page.error("generate", ask("分数とは", null)));
    assertEquals("AIモデルを取得してください。", page.error("generate", ask("分数とは", false)));
  }

  @Test
  public void installUpdateIsRefusedWhileGenerateRuns() throws Exception {
    page.value("download", DEVICE);
    var generate = page.post("generate", ask("分数とは", false).toString());
    var refused = false;
    for (var tries = 0; tries < 200 && !refused; tries++) {
      var reply = page.send("installUpdate", "{}");
      refused = !reply.getBoolean("ok")
          && reply.getString("error").equals("進行中の処理が終わってから更新してください。");
      Thread.sleep(10);
    }
    assertTrue(refused);
    assertTrue(page.await(generate).getBoolean("ok"));
  }

  @Test
  public void deviceLearningIsSavedLoadedAndReset() throws Exception {
    var state = new JSONObject().put("version", 1).put("kept", new JSONArray().put("分数"));
    assertTrue((Boolean) page.value("saveLearning", new JSONObject(DEVICE.toString()).put("state", state)));
    var loaded = (JSONObject) page.value("loadLearning", DEVICE);
    assertEquals("分数", loaded.getJSONArray("kept").getString(0));
    assertEquals("学習データを確認できませんでした。", page.error("saveLearning",
        new JSONObject(DEVICE.toString()).put("state", new JSONObject().put("version", 2))));
    page.value("resetLearning", DEVICE);
    assertEquals(JSONObject.NULL, page.value("loadLearning", DEVICE));
  }
}
