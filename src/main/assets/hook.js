// Document-start hook: reports the media URLs a page uses to the app's "vhBridge" message listener,
// one JSON message per URL: {"u": absolute URL, "t": declared content type or ""}.
(function () {
  if (window.__vhHook) return;
  window.__vhHook = true;
  var seen = {};
  var MEDIA = /\.(m3u8|mpd|mp4|m4v|m4a|webm|mp3|ogg|mov)(\?|#|$)/i;

  function report(url, type) {
    if (!url || typeof url !== 'string') return;
    try { url = new URL(url, document.baseURI).href; } catch (e) { return; }
    if (url.indexOf('http') !== 0 || seen[url]) return;
    seen[url] = true;
    var bridge = window.vhBridge;
    if (bridge) bridge.postMessage(JSON.stringify({u: url, t: type || ''}));
  }

  function reportElement(el) {
    if (!el || !el.tagName) return;
    var tag = el.tagName;
    if (tag === 'VIDEO' || tag === 'AUDIO') {
      report(el.currentSrc || el.src || el.getAttribute('src'), '');
      var sources = el.querySelectorAll('source');
      for (var i = 0; i < sources.length; i++) reportElement(sources[i]);
    } else if (tag === 'SOURCE') {
      report(el.src || el.getAttribute('src'), el.getAttribute('type'));
    }
  }

  function scan(root) {
    if (!root || !root.querySelectorAll) return;
    if (root.tagName) reportElement(root);
    var els = root.querySelectorAll('video, audio, source');
    for (var i = 0; i < els.length; i++) reportElement(els[i]);
  }

  // Media events do not bubble, so they are caught on the way down.
  ['loadstart', 'loadedmetadata', 'play'].forEach(function (name) {
    document.addEventListener(name, function (e) { reportElement(e.target); }, true);
  });

  new MutationObserver(function (records) {
    for (var i = 0; i < records.length; i++) {
      var r = records[i];
      if (r.type === 'attributes') reportElement(r.target);
      for (var j = 0; j < r.addedNodes.length; j++) scan(r.addedNodes[j]);
    }
  }).observe(document, {childList: true, subtree: true, attributes: true, attributeFilter: ['src']});

  // Playlists and files that scripts fetch themselves.
  var open = XMLHttpRequest.prototype.open;
  XMLHttpRequest.prototype.open = function (method, url) {
    if (MEDIA.test(String(url))) report(String(url), '');
    return open.apply(this, arguments);
  };
  if (window.fetch) {
    var fetch = window.fetch;
    window.fetch = function (input) {
      var url = input && input.url ? input.url : String(input);
      if (MEDIA.test(url)) report(url, '');
      return fetch.apply(this, arguments);
    };
  }

  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', function () { scan(document); });
  } else {
    scan(document);
  }
})();
