/*
 * Stand-in experiments script, served by the stand-in backend (stubs/) in place of the real
 * backend's script. Plain ES5 for Rhino. The SDK stores it as mobileScript.bin; DYJSEngine
 * evaluates it, hands it the data file (data.json, stored as data.bin) through loadData, then calls
 * each function below by the name of its own method. JSON crosses as strings both ways.
 * The scope also holds DYMobileBridge (smartAction(json), reportData(json)) and DYStorage
 * (getItem, setItem, removeItem: strings kept between sessions).
 * Variations: bucket = floorMod(javaHashCode(userId + ":" + expId), 100); the variations take
 * consecutive bucket ranges by weight. An experiment with an audience applies only to its members.
 */
var SCRIPT_VERSION = "standin-1";
var data = { experiments: [], audiences: [], widgets: [], productActivity: {} };
var env = {};            // sectionId, userId, sessionId
var conditions = {};     // setUserConditions
var initData = {};       // setUserInitData
var exposed = {};        // expId -> varId shown in this run
var logCount = 0;

function load(key, def) { var v = DYStorage.getItem(key); return v === null ? def : JSON.parse(v); }
function save(key, v) { DYStorage.setItem(key, JSON.stringify(v)); }
function session() { return load("session", { id: "", spv: 0, loads: 0 }); }
function parse(json, def) { return (json === null || json === undefined) ? def : JSON.parse(json); }

function loadData(json, envJson) {
  env = JSON.parse(envJson);
  var d = parse(json, {});
  for (var k in d) { data[k] = d[k]; }
  var ses = session();
  if (ses.id !== String(env.sessionId || "")) { ses = { id: String(env.sessionId || ""), spv: 0, loads: 0 }; }
  ses.loads++;
  save("session", ses);
  return true;
}

function getScriptVersion() { return SCRIPT_VERSION + "/" + (data.version || "0"); }
function getSpv() { return String(session().spv); }
function getSesLoadSeq() { return String(session().loads); }
function setUserConditions(json) { conditions = parse(json, {}); }
function setUserInitData(json) { initData = parse(json, {}); }

function bucket(expId) {
  var s = String(env.userId) + ":" + expId, h = 0;
  for (var i = 0; i < s.length; i++) { h = (31 * h + s.charCodeAt(i)) | 0; }
  return ((h % 100) + 100) % 100;
}

function path(obj, key) {
  var parts = key.split(".");
  for (var i = 0; i < parts.length && obj !== undefined && obj !== null; i++) { obj = obj[parts[i]]; }
  return obj;
}

function audienceMatches(aud) {
  if (aud.event && load("events", []).indexOf(aud.event) < 0) { return false; }
  if (aud.minPageViews && session().spv < aud.minPageViews) { return false; }
  for (var key in (aud.conditions || {})) {
    var value = path(conditions, key);
    if (value === undefined) { value = path(initData, key); }
    if (String(value).indexOf(aud.conditions[key]) !== 0) { return false; }
  }
  return true;
}

function currentAudiences() {
  return data.audiences.filter(audienceMatches).map(function (a) { return a.id; });
}

function getAudiences() { return JSON.stringify(currentAudiences()); }

function findExp(type, name) {
  for (var i = 0; i < data.experiments.length; i++) {
    var e = data.experiments[i];
    if (e.type === type && e.name === String(name)) { return e; }
  }
  return null;
}

function choose(exp) {
  if (exp.audience && currentAudiences().indexOf(exp.audience) < 0) { return null; }
  var b = bucket(exp.id), upTo = 0;
  for (var i = 0; i < exp.variations.length; i++) {
    upTo += exp.variations[i].weight;
    if (b < upTo) { return exp.variations[i]; }
  }
  return null;
}

function attribution(exp) {
  return JSON.stringify({ mech: exp.type, smech: exp.subType || exp.renderType || "", name: exp.name });
}

// getExperiments(true): the experiments shown in this run; false adds the ones the user would get.
function getExperiments(onlyShown) {
  var out = {};
  data.experiments.forEach(function (exp) {
    if (exposed[exp.id] !== undefined) { out[exp.id] = exposed[exp.id]; return; }
    var v = onlyShown ? null : choose(exp);
    if (v) { out[exp.id] = v.varId; }
  });
  return JSON.stringify(out);
}

// A screen's smart actions go to the SDK through the bridge; pageLoad(null) only refreshes state.
function pageLoad(screenId) {
  if (screenId === null || screenId === undefined) { return; }
  var ses = session();
  ses.spv++;
  save("session", ses);
  data.experiments.forEach(function (exp) {
    if (exp.type !== "smartAction" || exp.screen !== String(screenId)) { return; }
    var v = choose(exp);
    if (!v) { return; }
    exposed[exp.id] = v.varId;
    var selectedVar = { renderType: exp.renderType, varId: v.varId, expId: exp.id, versionData: exp.ver,
      attributionProps: attribution(exp), variation: v.control ? "null" : JSON.stringify(v.data) };
    if (exp.subType) { selectedVar.subType = exp.subType; }
    DYMobileBridge.smartAction(JSON.stringify({ screenId: String(screenId), smartTagId: exp.id,
      objectName: exp.name, selectedVar: selectedVar }));
  });
}

// props: returnVar, inline, target and, in dev mode preview, previewVar (a variation object).
function getSmartObject(soId, propsJson) {
  var props = parse(propsJson, {}), exp = findExp("smartObject", soId);
  if (!exp) { return "{}"; }
  var v = props.previewVar || choose(exp);
  if (!v) { return "{}"; }
  if (!props.previewVar) { exposed[exp.id] = v.varId; }
  var html = v.html || (v.imageURL ? '<img src="' + v.imageURL + '" style="width:100%"/>' : null);
  return JSON.stringify({ soProps: { html: html, imageURL: v.imageURL || null, imageLink: v.imageLink || null,
    expId: exp.id, versionData: exp.ver, attributionProps: attribution(exp), varId: v.varId,
    params: exp.params || {}, selectedVar: v } });
}

// A dev mode preview (a variation object with "value") wins over the user's own variation.
function getDynamicVariableValue(name, previewJson) {
  var preview = parse(previewJson, {});
  if (preview.value !== undefined) { return JSON.stringify(preview.value); }
  var exp = findExp("smartVariable", name), v = exp ? choose(exp) : null;
  if (!v) { return null; }
  exposed[exp.id] = v.varId;
  return JSON.stringify(v.value);
}

function logVariations(type, expId, versionId, propsJson, varIds) {
  var props = parse(propsJson, {}), ids = [];
  for (var i = 0; i < varIds.length; i++) { ids.push(Number(varIds[i])); }
  logCount++;
  return JSON.stringify({ type: String(type), verId: String(versionId), varIdsArr: ids,
    expVisitId: session().id + "." + expId, mechanism: props.mech || "", subMechanisms: props.smech || "",
    expRi: getSesLoadSeq() + "." + logCount });
}

// Fired event names are kept; audiences joined by this event are reported through the bridge.
function fireEvent(json) {
  var ev = JSON.parse(json), before = currentAudiences(), events = load("events", []);
  if (events.indexOf(ev.name) < 0) { events.push(ev.name); save("events", events); }
  var joined = currentAudiences().filter(function (id) { return before.indexOf(id) < 0; });
  if (joined.length > 0) {
    DYMobileBridge.reportData(JSON.stringify({ action: "audienceJoined", eventName: ev.name, joinedAudiences: joined }));
  }
}

// widgetFormat: extra rules (the app's real-time filters), appended to the widget's own.
function getWidgetById(widgetId, extraRulesJson) {
  for (var i = 0; i < data.widgets.length; i++) {
    var w = data.widgets[i];
    if (w.id === String(widgetId)) {
      return JSON.stringify({ id: w.id, title: w.title, feedId: w.feedId, numOfItems: w.numOfItems,
        rules: (w.rules || []).concat(parse(extraRulesJson, [])) });
    }
  }
  return null;
}

function getProductActivityDataRequest(skusJson, timeframeJson, interactions, includeProductData) {
  return JSON.stringify({ sectionId: env.sectionId, userId: env.userId, skus: JSON.parse(skusJson),
    timeframe: parse(timeframeJson, data.productActivity.defaultTimeframe || []),
    interactions: (interactions === null || interactions === undefined) ? null : String(interactions),
    includeProductData: includeProductData == true });
}

var COLOR = /^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$/;
var TEXT = { hidden: true, content: "", color: "#000000", size: 16, link: "" };
var BUTTON = { hidden: true, content: "", color: "#FFFFFF", background: "#1E5AA8", link: "" };
var OVERLAY = { settings: { background: "#FFFFFF", fullScreen: false }, title: TEXT, subtitle: TEXT,
  image: { hidden: true, placement: "contain", url: "" }, button1: BUTTON, button2: BUTTON };

// Every template part and field is present and of its type, and colours are #RRGGBB or #AARRGGBB.
function sanitizeOverlayParams(json) {
  var given = parse(json, {}), out = {};
  for (var part in OVERLAY) {
    var def = OVERLAY[part], src = given[part] || {}, o = {};
    for (var k in def) {
      var v = src[k];
      var ok = typeof v === typeof def[k] && ((k !== "color" && k !== "background") || COLOR.test(v));
      o[k] = ok ? v : def[k];
    }
    out[part] = o;
  }
  return JSON.stringify(out);
}
