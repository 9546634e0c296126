/* iPortal bridge, injected by SeuWebView into window.iPortal: exec(service, action, params, callback) calls JsInterface.exec */
var bridge = window.iPortal, seq = 0;
bridge.exec = function(service, action, params, callback) {
	var name = "";
	if (callback) {
		name = "_iPortalCallback" + (++seq);
		window[name] = function(result) {
			delete window[name];
			callback(result);
		};
	}
	var result = _suAndroidCall.exec(JSON.stringify({service: service, action: action, callback: name, params: params || {}}));
	return result ? JSON.parse(result) : null;
};
bridge.isReady = true;
