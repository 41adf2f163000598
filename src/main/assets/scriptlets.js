// Document-start scriptlets: asks the app's interface __VH_BRIDGE__ (a random name put in at run time)
// which scriptlets apply to this page and runs the known ones.
(function () {
  var bridge = window['__VH_BRIDGE__'];
  if (!bridge || window.__vhScriptlets) return;
  window.__vhScriptlets = true;
  var names;
  try { names = String(bridge.calls(location.href) || ''); } catch (e) { return; }
  if (!names) return;

  var scriptlets = {
    // Pop-ups and pop-unders opened by scripts get nothing.
    'nowoif': function () {
      window.open = function () { return null; };
    },
    // eval is refused.
    'noeval': function () {
      window.eval = function () { return undefined; };
    },
    // Links that would open a new tab open in this one.
    'disable-newtab-links': function () {
      document.addEventListener('click', function (e) {
        var a = e.target && e.target.closest ? e.target.closest('a[target]') : null;
        if (a) a.removeAttribute('target');
      }, true);
    }
  };

  var list = names.split(',');
  for (var i = 0; i < list.length; i++) {
    var run = scriptlets[list[i].trim()];
    if (run) {
      try { run(); } catch (e) { /* one failing scriptlet does not stop the others */ }
    }
  }
})();
