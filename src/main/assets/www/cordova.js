/* iPortal bridge loader: a web app includes it; the app then injects the bridge into window.iPortal (SeuWebView) */
window.iPortal = window.iPortal || {};
