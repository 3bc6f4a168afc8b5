'use strict';

// The learning record ({version: 1, kept: [...]}) of the current scope: the device, or the
// connected ChatGPT account.
const Learning = (() => {
  const {call, $, run, item} = Craftica;
  const LIMIT = 50;
  let scope = null;
  let state = null;

  const keptEntries = () => (state ? state.kept || [] : []);

  const render = () => {
    $('learning-scope').textContent = !scope ? 'AIの準備ができると記録を読み込みます。'
      : scope.engine === 'device' ? '端末のAIの記録' : '接続中のChatGPTアカウントの記録';
    const list = $('learning-view');
    list.textContent = '';
    const kept = keptEntries();
    if (scope && kept.length === 0) list.append(item('まだ記録はありません。'));
    kept.forEach((entry) => list.append(item(`${entry.question} → ${entry.answer}`)));
    $('learning-reset').disabled = !scope;
  };

  const load = (nextScope) => run('learning-error', async () => {
    scope = nextScope;
    state = null;
    if (scope) state = await call('loadLearning', scope);
    render();
  });

  const keep = async (question, answer) => {
    if (!scope) return;
    const next = {version: 1, kept: [...keptEntries(), {question, answer, at: new Date().toISOString()}]};
    next.kept = next.kept.slice(-LIMIT);
    await call('saveLearning', {...scope, state: next});
    state = next;
    render();
  };

  $('learning-reset').addEventListener('click', (event) => run('learning-error', async () => {
    await call('resetLearning', scope);
    state = null;
    render();
  }, event.target));

  render();
  return {load, keep};
})();
