(function () {
  var BG = window.BG = window.BG || {};
  if (BG.nativeDo) return;
  BG.nativeDo = function (action) {
    var queue = BG.nativeDo.actions;
    queue.push(action);
    location = 'obdevo:' + queue.map(encodeURIComponent).join('/');
  };
  BG.nativeDo.actions = [];
  BG.nativeDo.menu = function () {
    var links = document.querySelectorAll('[data-role="panel"] a[id]');
    var items = [];
    for (var i = 0; i < links.length; i++) {
      items.push({id: links[i].id, text: links[i].textContent.trim()});
    }
    BG.nativeDo('menu/' + encodeURIComponent(JSON.stringify(items)));
  };
})();
