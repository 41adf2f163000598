// Document-start cosmetic filtering: asks the app's "vhAds" message listener for the element-hiding
// CSS of this host ({"t":"css","h":host}) and applies it. When the reply says generic hiding was
// not applied ("k": false), the class and id selectors found on the page are sent in batches
// ({"t":"k","h":host,"k":[...]}) and the CSS answered for them is applied as well.
(function () {
  if (window.__vhAds) return;
  window.__vhAds = true;
  var ads = window.vhAds;
  if (!ads) return;
  var host = location.hostname;
  var style = null;
  var asked = {};
  var collecting = false;

  function addCss(css) {
    if (!css) return;
    if (!style) {
      style = document.createElement('style');
      (document.head || document.documentElement).appendChild(style);
    } else if (!style.isConnected) {
      (document.head || document.documentElement).appendChild(style);
    }
    style.appendChild(document.createTextNode(css));
  }

  function hideProcedural(selectors) {
    for (var i = 0; i < selectors.length; i++) {
      try {
        var els = document.querySelectorAll(selectors[i]);
        for (var j = 0; j < els.length; j++) els[j].style.setProperty('display', 'none', 'important');
      } catch (e) {
        // not a plain CSS selector
      }
    }
  }

  function collect(root) {
    var found = [];
    var els = (root || document).querySelectorAll('[id],[class]');
    for (var i = 0; i < els.length && found.length < 1000; i++) {
      var el = els[i];
      if (el.id) found.push('#' + el.id);
      var cls = el.classList || [];
      for (var j = 0; j < cls.length; j++) found.push('.' + cls[j]);
    }
    var fresh = [];
    for (var k = 0; k < found.length && fresh.length < 1000; k++) {
      if (!asked[found[k]]) { asked[found[k]] = true; fresh.push(found[k]); }
    }
    if (fresh.length) ads.postMessage(JSON.stringify({t: 'k', h: host, k: fresh}));
  }

  function startCollecting() {
    if (collecting) return;
    collecting = true;
    var pending = false;
    var run = function () { pending = false; collect(document); };
    if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', run);
    else run();
    new MutationObserver(function () {
      if (!pending) { pending = true; setTimeout(run, 500); }
    }).observe(document, {childList: true, subtree: true});
  }

  ads.onmessage = function (event) {
    var reply;
    try { reply = JSON.parse(event.data); } catch (e) { return; }
    addCss(reply.css);
    if (reply.p) {
      var run = function () { hideProcedural(reply.p); };
      if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', run);
      else run();
    }
    if (reply.k === false) startCollecting();
  };

  ads.postMessage(JSON.stringify({t: 'css', h: host}));
})();
