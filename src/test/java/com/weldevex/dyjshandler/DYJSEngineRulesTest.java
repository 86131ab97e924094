/*
 * Tests DYJSEngine's loading rules directly, without the rest of the engine. Each test writes
 * named files into a temporary folder, passes their paths to Load with section "sec-1", and then
 * asks for a dynamic variable. The shared script records the v value of each data file it is
 * given. It keeps the env JSON so that getDynamicVariableValue can report the name, the joined
 * list, what was seen and the section. A data file with a non-positive v, a throwing script, or no
 * script at all must leave the engine not ready.
 */
package com.weldevex.dyjshandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DYJSEngineRulesTest {

    /**
     * loadData returns false only when a data file's v is 0 or less, which is the refusal case.
     * ENV has no var, so it becomes a global that getDynamicVariableValue reads later. The list is
     * joined with '|', so ["x","y"] comes back as "x|y".
     */
    private static final String SCRIPT = "var seen = [];"
            + "function loadData(data, env) { seen.push(data === null ? null : JSON.parse(data).v);"
            + " ENV = JSON.parse(env); return data === null || JSON.parse(data).v > 0; }"
            + "function getDynamicVariableValue(name, list) {"
            + " return JSON.stringify({ name: name, list: list.join('|'), seen: seen.join(','), section: ENV.sectionId }); }";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Takes name and content pairs, so an odd count throws on namesAndContents[i + 1]. The map
     * goes from each file name to its absolute path, and the scope is reset before Load so no
     * state carries over from an earlier engine.
     */
    private DYJSEngine load(String... namesAndContents) throws Exception {
        HashMap<String, String> files = new HashMap<>();
        for (int i = 0; i < namesAndContents.length; i += 2) {
            File file = new File(folder.getRoot(), namesAndContents[i]);
            Files.write(file.toPath(), namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            files.put(namesAndContents[i], file.getPath());
        }
        DYJSEngine engine = new DYJSEngine();
        engine.resetJsScope();
        engine.Load(files, "sec-1");
        return engine;
    }

    private static Object value(DYJSEngine engine) {
        // The second element is the list the script joins, and the first is the name it echoes
        // back.
        return engine.getDynamicVariableValue(new Object[]{"promo", new Object[]{"x", "y"}});
    }

    @Test
    public void scriptsRunBeforeEachDataFileReachesLoadData() throws Exception {
        DYJSEngine engine = load("a.bin", "{\"v\":1}", "b.bin", SCRIPT, "c.bin", "{\"v\":2}");
        JSONObject got = (JSONObject) value(engine);
        // "seen":"1,2" shows that both data files reached loadData after the script's functions
        // were defined.
        assertEquals("{\"name\":\"promo\",\"list\":\"x|y\",\"seen\":\"1,2\",\"section\":\"sec-1\"}", got.toString());

        // With no data file, nothing real is pushed, and seen joins to an empty string.
        assertEquals("", ((JSONObject) value(load("s.bin", SCRIPT))).getString("seen"));
    }

    @Test
    public void notReadyWhenADataFileFailsAScriptThrowsOrNoScriptLoads() throws Exception {
        // v is 0 here, so loadData returns false. The engine stays not ready, and
        // getDynamicVariableValue answers null instead of calling the script.
        DYJSEngine refused = load("a.bin", "{\"v\":0}", "b.bin", SCRIPT, "c.bin", "{\"v\":1}");
        assertFalse(refused.isReady());
        assertNull(value(refused));
        // A script that throws while loading makes the engine not ready, even when another script
        // loaded fine.
        assertFalse(load("b.bin", SCRIPT, "c.bin", "throw new Error('broken');").isReady());
        // Data alone, with no script, is also not ready.
        assertFalse(load("a.bin", "{\"v\":1}").isReady());
    }
}
