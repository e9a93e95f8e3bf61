'use strict';
// The page of the TV shell: a list of things to play, a search, the portal settings (on-device
// mode only) and a player dialog. The shell sends remote keys as keydown events.
var form = document.querySelector('.portal-connection'), message = form.querySelector('.status');
var search = document.getElementById('search'), list = document.getElementById('list');
var player = document.getElementById('player'), video = player.querySelector('video');
var items = [{name: 'Demo video', src: '/media/demo.mp4'}], current = -1, token = null, root = '';

function render() {
  var filter = search.value.trim().toLowerCase();
  list.textContent = '';
  items.forEach(function (item, index) {
    if (item.name.toLowerCase().indexOf(filter) < 0) return;
    var button = document.createElement('button');
    button.textContent = item.name;
    button.onclick = function () { play(index); };
    list.appendChild(document.createElement('li')).appendChild(button);
  });
}

// Asks the portal through the shell's relay, on this page's own origin.
function ask(query) {
  return fetch('/portal/server/load.php?' + query + '&JsHttpRequest=1-xml',
    {headers: token ? {Authorization: 'Bearer ' + token} : {}}).then(function (response) {
    if (!response.ok) throw new Error('HTTP ' + response.status);
    return response.json();
  }).then(function (body) { return body.js; });
}

function play(index) {
  var item = items[index];
  if (!item) return;
  current = index;
  // A channel's link is played through the relay, as /portal/ plus its path below the portal root.
  (item.src ? Promise.resolve(item.src) : ask('type=itv&action=create_link&cmd=' + encodeURIComponent(item.cmd))
    .then(function (js) { return '/portal/' + js.cmd.replace(/^ffmpeg /, '').substring(root.length); }))
    .then(function (src) {
      video.src = src;
      if (!player.open) player.showModal();
      video.focus();
      video.play();
    }, function (error) { message.textContent = 'Could not play ' + item.name + ': ' + error.message; });
}

function connect() {
  var url = form.url.value.trim(), mac = form.mac.value.trim();
  KostyKastKeyboard.hide();
  if (!KostyKastPortal.connect(url, mac)) {
    message.textContent = 'Check the Portal URL (http:// or https://) and the MAC (six hex pairs, such as 00:1A:79:00:00:01).';
    return;
  }
  localStorage.setItem('portal', url);
  localStorage.setItem('portal-mac', mac);
  root = url.replace(/c\/$/, '');
  token = null;
  message.textContent = 'Connecting…';
  ask('type=stb&action=handshake').then(function (js) {
    token = js.token;
    return ask('type=itv&action=get_all_channels');
  }).then(function (js) {
    items = items.slice(0, 1).concat(js.data);
    message.textContent = js.data.length + ' channels';
    render();
  }).catch(function (error) { message.textContent = 'The portal did not answer: ' + error.message; });
}

form.addEventListener('submit', function (event) { event.preventDefault(); connect(); });
search.addEventListener('input', render);
document.querySelectorAll('input').forEach(function (input) {
  input.addEventListener('click', function () { KostyKastKeyboard.show(); });
  input.addEventListener('keydown', function (event) {
    if (event.key !== 'Enter') return;
    event.preventDefault();
    // The remote's own Enter opens the keyboard; the shell's replayed IME action (untrusted) does not.
    if (event.isTrusted) KostyKastKeyboard.show();
    if (input === search) render(); else connect();
  });
});

video.addEventListener('keydown', function (event) {
  switch (event.key) {
    case 'MediaPlayPause': if (video.paused) video.play(); else video.pause(); break;
    case 'MediaPlay': video.play(); break;
    case 'MediaPause': video.pause(); break;
    case 'MediaFastForward': video.currentTime += 10; break;
    case 'MediaRewind': video.currentTime -= 10; break;
    case 'ChannelUp': play(current + 1); break;
    case 'ChannelDown': play(current - 1); break;
    default: return;
  }
  event.preventDefault();
});

window.quavovoBack = function () {
  var dialogs = document.querySelectorAll('dialog[open]'), top = dialogs[dialogs.length - 1];
  if (!top) return;
  top.querySelectorAll('video').forEach(function (playing) { playing.pause(); playing.removeAttribute('src'); playing.load(); });
  top.close();
};
window.addEventListener('kostykast-ime-hidden', function () {
  if (document.activeElement && document.activeElement.matches('input')) document.activeElement.blur();
});
document.addEventListener('kostykast-background', function () { video.pause(); });

render();
if (window.KostyKastPortal) {
  form.hidden = false;
  form.url.value = localStorage.getItem('portal') || '';
  form.mac.value = localStorage.getItem('portal-mac') || '';
  if (form.url.value) connect();
}
