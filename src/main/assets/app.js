'use strict';

// The bridge: every call goes to CrafticaAndroid.request and is answered by window.crafticaReceive.
const Craftica = (() => {
  let next = 1;
  const waiting = new Map();

  window.crafticaReceive = (id, reply) => {
    const entry = waiting.get(id);
    if (!entry) return;
    waiting.delete(id);
    if (reply.ok) entry.resolve(reply.value);
    else entry.reject(Object.assign(new Error(reply.error), {code: reply.code}));
  };

  const call = (action, body = {}) => new Promise((resolve, reject) => {
    const id = next++;
    waiting.set(id, {resolve, reject});
    CrafticaAndroid.request(id, action, JSON.stringify(body));
  });

  const $ = (id) => document.getElementById(id);

  // Runs an action for a button: the button waits, and a failure shows reply.error in the panel.
  const run = async (errorId, task, button) => {
    $(errorId).textContent = '';
    if (button) button.disabled = true;
    try {
      return await task();
    } catch (error) {
      $(errorId).textContent = error.message;
    } finally {
      if (button) button.disabled = false;
    }
  };

  const item = (text, ...buttons) => {
    const li = document.createElement('li');
    li.textContent = text;
    for (const [label, action] of buttons) {
      const button = document.createElement('button');
      button.textContent = label;
      button.addEventListener('click', () => action(button));
      li.append(button);
    }
    return li;
  };

  return {call, $, run, item};
})();

// The AI panel: engine choice, the device model, the ChatGPT account and the question box.
const Ai = (() => {
  const {call, $, run} = Craftica;
  let gptProfile = null;
  let gptTimer = null;

  const engine = () => document.querySelector('input[name="engine"]:checked').value;

  const scope = () => (engine() === 'device'
    ? {engine: 'device'}
    : gptProfile && {engine: 'chatgpt', profile: gptProfile});

  const refreshDevice = async () => {
    const status = await call('status', {engine: 'device'});
    $('device-status').textContent = `${status.name}: ${status.ready ? '準備ができています。' : 'まだ取得していません。'}`;
    $('device-download').hidden = status.ready;
    if (status.ready) Learning.load(scope());
    else Learning.load(null);
  };

  const refreshGpt = async () => {
    clearTimeout(gptTimer);
    const state = await call('gptState');
    gptProfile = state.ready ? state.profile : null;
    $('gpt-status').textContent = state.ready ? `${state.email} で接続しています。`
      : state.pending ? 'サインインを待っています…'
        : state.failed ? 'サインインできませんでした。もう一度お試しください。' : '接続していません。';
    $('gpt-code').hidden = !state.deviceCode;
    $('gpt-code').textContent = state.deviceCode ? `接続コード: ${state.deviceCode}` : '';
    if (state.pending) gptTimer = setTimeout(() => run('ai-error', refreshGpt), 2000);
    if (engine() === 'chatgpt') Learning.load(scope());
  };

  const showEngine = () => {
    $('device-panel').hidden = engine() !== 'device';
    $('gpt-panel').hidden = engine() !== 'chatgpt';
    $('answers').textContent = '';
    run('ai-error', engine() === 'device' ? refreshDevice : refreshGpt);
  };

  const ask = async () => {
    const question = $('prompt').value;
    const body = {engine: engine(), prompt: question, compare: $('compare').checked};
    if (engine() === 'chatgpt') body.profile = gptProfile;
    $('answers').textContent = '回答を作っています…';
    try {
      const answers = await call('generate', body);
      $('answers').textContent = '';
      answers.forEach((text, index) => {
        const box = document.createElement('div');
        box.className = 'answer';
        box.textContent = answers.length > 1 ? `回答 ${index + 1}\n${text}` : text;
        const keep = document.createElement('button');
        keep.textContent = 'この回答を残す';
        keep.addEventListener('click', () => run('learning-error', () => Learning.keep(question, text), keep));
        box.append(document.createElement('br'), keep);
        $('answers').append(box);
      });
    } catch (error) {
      $('answers').textContent = '';
      throw error;
    }
  };

  document.querySelectorAll('input[name="engine"]').forEach((input) => input.addEventListener('change', showEngine));
  $('device-download').addEventListener('click', (event) => run('ai-error', async () => {
    $('device-status').textContent = 'AIモデルを取得しています…';
    try {
      await call('download', {engine: 'device'});
    } finally {
      await refreshDevice();
    }
  }, event.target));
  $('gpt-browser').addEventListener('click', (event) => run('ai-error', async () => {
    await call('gptConnect', {mode: 'browser'});
    await refreshGpt();
  }, event.target));
  $('gpt-device').addEventListener('click', (event) => run('ai-error', async () => {
    await call('gptConnect', {mode: 'device'});
    await refreshGpt();
  }, event.target));
  $('gpt-disconnect').addEventListener('click', (event) => run('ai-error', async () => {
    await call('gptDisconnect');
    await refreshGpt();
  }, event.target));
  $('ask').addEventListener('click', (event) => run('ai-error', ask, event.target));

  return {showEngine, scope};
})();

// The update panel: state, check and install, refreshed while a check or a download runs.
const Updates = (() => {
  const {call, $} = Craftica;
  let timer = null;

  const show = (state) => {
    clearTimeout(timer);
    const next = state.nextVersion ? `（${state.installedVersion} → ${state.nextVersion}）` : `（${state.installedVersion}）`;
    $('update-status').textContent = `${state.message}${next}`;
    $('update-progress').hidden = state.percent === undefined;
    $('update-progress').value = state.percent || 0;
    $('update-install').disabled = !['available', 'ready'].includes(state.phase);
    $('update-check').disabled = state.phase === 'disabled';
    if (['checking', 'downloading'].includes(state.phase)) timer = setTimeout(refresh, 1000);
  };

  const refresh = async () => show(await call('updateState'));

  $('update-check').addEventListener('click', async () => {
    show(await call('checkUpdates'));
    setTimeout(refresh, 500);
  });
  $('update-install').addEventListener('click', async () => {
    show(await call('installUpdate'));
    setTimeout(refresh, 500);
  });

  return {refresh};
})();

document.addEventListener('DOMContentLoaded', () => {
  // Asked once; nothing Windows-only is shown on this platform.
  Craftica.call('windowsSettings').catch(() => {});
  Ai.showEngine();
  Updates.refresh();
});
