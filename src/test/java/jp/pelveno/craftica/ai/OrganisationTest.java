package jp.pelveno.craftica.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jp.pelveno.craftica.ai.stubs.Host;
import jp.pelveno.craftica.ai.stubs.OrganisationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrganisationTest extends AppTestBase {
  private static int tenants;
  private static String unique(String prefix) {
    return prefix + "-" + System.nanoTime() % 1_000_000_000 + "-" + ++tenants;
  }

  private static JSONObject body(Object... pairs) throws Exception {
    var body = new JSONObject();
    for (var index = 0; index < pairs.length; index += 2) {
      body.put((String) pairs[index], pairs[index + 1]);
    }
    return body;
  }

  private static JSONObject signIn(Page page, String tenant, String email) throws Exception {
    assertTrue(((JSONObject) page.value("sendSignInLink", body("tenant", tenant, "email", email))).getBoolean("sent"));
    return (JSONObject) page.value("completeSignIn",
        body("tenant", tenant, "email", email, "code", Host.service().lastCode(email)));
  }

  private static void teamLogin(Page page, String email) throws Exception {
    page.value("teamLoginStart", body("email", email));
    page.value("teamLoginFinish", body("email", email, "code", Host.service().lastCode(email)));
  }

  /** A new tenant made by the platform admin, whose admin is boss@TENANT.test; the page is left signed out. */
  private String tenant() throws Exception {
    var tenant = unique("school");
    signIn(page, "platform", OrganisationService.PLATFORM_ADMIN);
    page.value("createTenant", body("tenant", tenant, "name", "学校 " + tenant, "email", "boss@" + tenant + ".test"));
    page.value("signOut", "{}");
    return tenant;
  }

  @Test
  public void signsInByMailedCodeAndSignsOut() throws Exception {
    var session = signIn(page, "platform", OrganisationService.PLATFORM_ADMIN);
    assertEquals("super_admin", session.getString("role"));
    assertTrue(session.getLong("remainingMs") > 0);
    var again = page.call("completeSignIn", body("tenant", "platform", "email", OrganisationService.PLATFORM_ADMIN,
        "code", "000000"));
    assertEquals("sign_in_invalid", again.getString("code"));
    var state = (JSONObject) page.value("authState", body("force", true));
    assertEquals("platform", state.getString("tenant"));
    assertTrue((Boolean) page.value("signOut", "{}"));
    assertEquals(JSONObject.NULL, page.value("authState", body("force", true)));
    page.value("sendSignInLink", body("tenant", "platform", "email", OrganisationService.PLATFORM_ADMIN));
    var wrong = page.call("completeSignIn", body("tenant", "platform", "email", OrganisationService.PLATFORM_ADMIN,
        "code", "x"));
    assertEquals("sign_in_invalid", wrong.getString("code"));
  }

  @Test
  public void withoutReleaseSettingsTheServiceIsNotConfigured() throws Exception {
    var business = new AndroidBusiness(null, new AndroidVault(page.activity));
    try {
      business.start(body("tenant", "platform", "email", OrganisationService.PLATFORM_ADMIN));
      fail();
    } catch (AndroidBusiness.Failure failure) {
      assertEquals("configuration_missing", failure.code);
    }
    assertEquals(JSONObject.NULL, business.current(true));
  }

  @Test
  public void platformAdminListsCreatesAndPagesTenants() throws Exception {
    var first = tenant();
    signIn(page, "platform", OrganisationService.PLATFORM_ADMIN);
    var second = first + "-b";
    page.value("createTenant", body("tenant", second, "name", "第二校", "email", "head@" + second + ".test"));
    var list = ((JSONObject) page.value("tenants", body("after", first))).getJSONArray("tenants");
    var names = list.toString();
    assertTrue(names.contains(second) && !names.contains("\"" + first + "\""));
    assertEquals("invalid_input", page.call("tenants", body("after", "Bad cursor")).getString("code"));
  }

  @Test
  public void tenantAdminInvitesRevokesAndDisablesMembers() throws Exception {
    var tenant = tenant();
    var boss = "boss@" + tenant + ".test";
    assertEquals("tenant_admin", signIn(page, tenant, boss).getString("role"));
    var revoked = (JSONObject) page.value("createInvite", body("role", "member"));
    assertTrue((Boolean) page.value("copyInvite", body("code", revoked.getString("code"))));
    page.value("revokeInvite", body("id", revoked.getString("id")));
    assertEquals("record_not_found", page.call("revokeInvite", body("id", revoked.getString("id"))).getString("code"));
    assertEquals("invalid_input", page.call("revokeInvite", body("id", "../x")).getString("code"));
    var pupil = "pupil@" + tenant + ".test";
    var invite = (JSONObject) page.value("createInvite", body("role", "member", "email", pupil));
    var roster = (JSONObject) page.value("roster", "{}");
    assertEquals(boss, roster.getJSONArray("members").getJSONObject(0).getString("email"));
    assertEquals(invite.getString("id"), roster.getJSONArray("invites").getJSONObject(0).getString("id"));

    var member = new Page();
    teamLogin(member, pupil);
    member.value("teamJoin", body("code", invite.getString("code")));
    assertEquals("member", ((JSONObject) member.value("teamEnter", body("team", tenant))).getString("role"));

    var members = ((JSONObject) page.value("roster", "{}")).getJSONArray("members");
    var uid = members.getJSONObject(0).getString("email").equals(pupil)
        ? members.getJSONObject(0).getString("uid") : members.getJSONObject(1).getString("uid");
    page.value("disableMember", body("id", uid));
    assertEquals(JSONObject.NULL, member.value("authState", body("force", true)));
    assertEquals("invalid_input", page.call("roster", body("membersAfter", "no spaces")).getString("code"));
    member.close();
  }

  @Test
  public void teamAccountCreatesJoinsEntersAndLogsOut() throws Exception {
    var team = unique("club");
    var owner = "owner@" + team + ".test";
    teamLogin(page, owner);
    assertEquals(owner, ((JSONObject) page.value("teamState", "{}")).getJSONObject("account").getString("email"));
    page.value("teamCreate", body("team", team, "name", "読書クラブ"));
    var session = (JSONObject) page.value("teamEnter", body("team", team));
    assertEquals("tenant_admin", session.getString("role"));
    assertEquals(team, ((JSONObject) page.value("teamState", "{}")).getJSONObject("selected").getString("tenant"));
    var code = ((JSONObject) page.value("createInvite", body("role", "member"))).getString("code");
    page.value("teamLogOut", "{}");

    teamLogin(page, "friend@" + team + ".test");
    var account = (JSONObject) page.value("teamJoin", body("code", code));
    JSONArray teams = account.getJSONArray("teams");
    assertEquals(team, teams.getJSONObject(0).getString("team"));
    assertEquals("member", ((JSONObject) page.value("teamEnter", body("team", team))).getString("role"));
    assertEquals(JSONObject.NULL, ((JSONObject) page.value("teamLogOut", "{}")).get("account"));
    assertEquals(JSONObject.NULL, ((JSONObject) page.value("teamState", "{}")).get("account"));
    assertEquals(JSONObject.NULL, page.value("authState", body("force", true)));
  }
}
