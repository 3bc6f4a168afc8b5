package jp.pelveno.craftica.ai;

import org.junit.After;
import org.junit.Before;

/** Opens the app as a phone starts it before each test, and destroys it after. */
abstract class AppTestBase {
  Page page;

  @Before
  public void openApp() throws Exception {
    page = new Page();
  }

  @After
  public void closeApp() {
    page.close();
  }
}
