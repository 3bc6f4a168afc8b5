'use strict';

// Organisation sign-in, the team account, and the admin panels the session's role opens.
(() => {
  const {call, $, run, item} = Craftica;
  const ROLES = {super_admin: 'プラットフォーム管理者', tenant_admin: '管理者', member: 'メンバー'};
  let tenantsNext = null;
  let membersNext = null;
  let invitesNext = null;
  let lastInvite = null;

  const showSession = (session) => {
    const view = $('session-view');
    view.textContent = '';
    $('sign-in').hidden = Boolean(session);
    $('platform-admin').hidden = !session || session.role !== 'super_admin';
    $('tenant-admin').hidden = !session || session.role !== 'tenant_admin';
    if (!session) return;
    const minutes = Math.floor(session.remainingMs / 60000);
    const seconds = Math.floor(session.remainingMs / 1000) % 60;
    view.append(item(`${session.tenantName}（${session.tenant}）: ${session.email} / ${ROLES[session.role]} / 残り ${minutes}分${seconds}秒`,
      ['更新', (button) => run('sign-in-error', async () => showSession(await call('authState', {force: true})), button)],
      ['サインアウト', (button) => run('sign-in-error', async () => {
        await call('signOut');
        showSession(null);
      }, button)]));
    if (session.role === 'super_admin') run('platform-error', () => loadTenants(false));
    if (session.role === 'tenant_admin') run('tenant-error', () => loadRoster({}));
  };

  // Platform admin: tenants, paged with a cursor, and new tenants.
  const loadTenants = async (more) => {
    const page = await call('tenants', more && tenantsNext ? {after: tenantsNext} : {});
    if (!more) $('tenant-list').textContent = '';
    page.tenants.forEach((tenant) => $('tenant-list').append(item(`${tenant.name}（${tenant.id}）`)));
    tenantsNext = page.next;
    $('tenant-more').hidden = !tenantsNext;
  };

  // Tenant admin: members and invitations, each paged with its own cursor.
  const loadRoster = async (cursor) => {
    const roster = await call('roster', cursor);
    if (!cursor.membersAfter && !cursor.invitesAfter) {
      $('member-list').textContent = '';
      $('invite-list').textContent = '';
    }
    if (!cursor.invitesAfter) {
      roster.members.forEach((member) => $('member-list').append(member.disabled
        ? item(`${member.email} / ${ROLES[member.role]} / 無効`)
        : item(`${member.email} / ${ROLES[member.role]}`, ['無効にする', (button) => run('tenant-error', async () => {
          await call('disableMember', {id: member.uid});
          await loadRoster({});
        }, button)])));
      membersNext = roster.membersNext;
      $('member-more').hidden = !membersNext;
    }
    if (!cursor.membersAfter) {
      roster.invites.forEach((invite) => $('invite-list').append(item(
        `${ROLES[invite.role]}${invite.email ? ` / ${invite.email}` : ''}`,
        ['取り消す', (button) => run('tenant-error', async () => {
          await call('revokeInvite', {id: invite.id});
          await loadRoster({});
        }, button)])));
      invitesNext = roster.invitesNext;
      $('invite-more').hidden = !invitesNext;
    }
  };

  const showTeam = (state) => {
    const account = state.account;
    $('team-login').hidden = Boolean(account);
    $('team-account').hidden = !account;
    $('team-list').textContent = '';
    if (!account) return;
    $('team-who').textContent = `${account.email} でログインしています。`;
    account.teams.forEach((team) => $('team-list').append(item(`${team.name}（${team.team}）/ ${ROLES[team.role]}`,
      ['入る', (button) => run('team-error', async () => showSession(await call('teamEnter', {team: team.team})), button)])));
    if (state.selected !== undefined) showSession(state.selected);
  };

  $('sign-in-send').addEventListener('click', (event) => run('sign-in-error', async () => {
    await call('sendSignInLink', {tenant: $('sign-in-tenant').value.trim(), email: $('sign-in-email').value.trim()});
    $('sign-in-error').textContent = 'コードをメールで送りました。';
  }, event.target));
  $('sign-in-complete').addEventListener('click', (event) => run('sign-in-error', async () => {
    showSession(await call('completeSignIn', {
      tenant: $('sign-in-tenant').value.trim(),
      email: $('sign-in-email').value.trim(),
      code: $('sign-in-code').value.trim(),
    }));
    $('sign-in-code').value = '';
  }, event.target));

  $('team-send').addEventListener('click', (event) => run('team-error', async () => {
    await call('teamLoginStart', {email: $('team-email').value.trim()});
    $('team-error').textContent = 'コードをメールで送りました。';
  }, event.target));
  $('team-finish').addEventListener('click', (event) => run('team-error', async () => {
    showTeam(await call('teamLoginFinish', {email: $('team-email').value.trim(), code: $('team-code').value.trim()}));
    $('team-code').value = '';
  }, event.target));
  $('team-join').addEventListener('click', (event) => run('team-error', async () => {
    showTeam({account: await call('teamJoin', {code: $('team-join-code').value.trim()})});
    $('team-join-code').value = '';
  }, event.target));
  $('team-create').addEventListener('click', (event) => run('team-error', async () => {
    showTeam({account: await call('teamCreate', {team: $('team-new-id').value.trim(), name: $('team-new-name').value.trim()})});
  }, event.target));
  $('team-logout').addEventListener('click', (event) => run('team-error', async () => {
    showTeam(await call('teamLogOut'));
    showSession(null);
  }, event.target));

  $('tenant-more').addEventListener('click', (event) => run('platform-error', () => loadTenants(true), event.target));
  $('tenant-create').addEventListener('click', (event) => run('platform-error', async () => {
    await call('createTenant', {
      tenant: $('tenant-id').value.trim(),
      name: $('tenant-name').value.trim(),
      email: $('tenant-email').value.trim(),
    });
    await loadTenants(false);
  }, event.target));

  $('member-more').addEventListener('click', (event) => run('tenant-error', () => loadRoster({membersAfter: membersNext}), event.target));
  $('invite-more').addEventListener('click', (event) => run('tenant-error', () => loadRoster({invitesAfter: invitesNext}), event.target));
  $('invite-create').addEventListener('click', (event) => run('tenant-error', async () => {
    const body = {role: $('invite-role').value};
    if ($('invite-email').value.trim()) body.email = $('invite-email').value.trim();
    lastInvite = (await call('createInvite', body)).code;
    $('invite-code').textContent = lastInvite;
    $('invite-copy').hidden = false;
    await loadRoster({});
  }, event.target));
  $('invite-copy').addEventListener('click', (event) => run('tenant-error', async () => {
    await call('copyInvite', {code: lastInvite});
    $('tenant-error').textContent = '招待コードをコピーしました。';
  }, event.target));

  document.addEventListener('DOMContentLoaded', () => {
    run('sign-in-error', async () => showSession(await call('authState', {force: false})));
    run('team-error', async () => showTeam(await call('teamState')));
  });
})();
