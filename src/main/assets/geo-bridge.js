// Injected by MainActivity at every page start and finish: sends the page's
// navigator.geolocation.getCurrentPosition to IxdetecAndroid.requestCurrentLocation and takes the
// answer from window.__ixdetecGeoOk / window.__ixdetecGeoErr (codes 1 denied, 2 unavailable,
// 3 timeout).
(function () {
  if (window.__ixdetecGeoInstalled) return;
  window.__ixdetecGeoInstalled = true;

  var pending = {};
  var seq = 0;

  function take(id) {
    var request = pending[id];
    delete pending[id];
    return request;
  }

  window.__ixdetecGeoOk = function (id, lat, lng, acc) {
    var request = take(id);
    if (request && request.success) {
      request.success({
        coords: { latitude: lat, longitude: lng, accuracy: acc },
        timestamp: Date.now(),
      });
    }
  };

  window.__ixdetecGeoErr = function (id, code, message) {
    var request = take(id);
    if (request && request.error) request.error({ code: code, message: message });
  };

  if (!navigator.geolocation) return;
  navigator.geolocation.getCurrentPosition = function (success, error) {
    var id = "geo" + ++seq + "_" + Date.now();
    pending[id] = { success: success, error: error };
    IxdetecAndroid.requestCurrentLocation(id);
  };
})();
