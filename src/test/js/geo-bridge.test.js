// Loads src/main/assets/geo-bridge.js into a fake page and answers as MainActivity does.
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const path = require("node:path");
const vm = require("node:vm");

const source = fs.readFileSync(path.join(__dirname, "../../main/assets/geo-bridge.js"), "utf8");

test("getCurrentPosition goes through the bridge and answers reach the right callbacks", () => {
  const asked = [];
  const page = {
    navigator: { geolocation: { getCurrentPosition: () => assert.fail("page's own geolocation") } },
    IxdetecAndroid: { requestCurrentLocation: (id) => asked.push(id) },
  };
  page.window = page;
  vm.createContext(page);
  vm.runInContext(source, page);
  const replaced = page.navigator.geolocation.getCurrentPosition;
  vm.runInContext(source, page);
  assert.strictEqual(page.navigator.geolocation.getCurrentPosition, replaced);

  const results = [];
  const geo = page.navigator.geolocation;
  geo.getCurrentPosition((p) => results.push(["ok", { ...p.coords }]), (e) => results.push(["err1", e]));
  geo.getCurrentPosition((p) => results.push(["ok2", p]), (e) => results.push(["err", e.code, e.message]));
  assert.strictEqual(asked.length, 2);
  assert.notStrictEqual(asked[0], asked[1]);

  page.__ixdetecGeoErr(asked[1], 1, "denied");
  page.__ixdetecGeoOk(asked[0], 35.7, 51.4, 12.5);
  page.__ixdetecGeoOk(asked[0], 0, 0, 0);
  assert.deepStrictEqual(results, [
    ["err", 1, "denied"],
    ["ok", { latitude: 35.7, longitude: 51.4, accuracy: 12.5 }],
  ]);
});
