/*
 * Checks PluginSetBuilder.buildPluginSetDescription, which turns a plugin-set JSON object into a
 * PluginSetDescription. Top-level keys fill the version, bizVersion, common features and main
 * entrance. Entries under bizApiPlugins become ApiPluginDescription objects and entries under
 * plugins become plain PluginDescription objects. Keys missing from an entry come back null, and a
 * plugin entry without an entrance makes the builder throw JSONException.
 */
package com.mellario.plugin.api.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mellario.plugin.api.bean.ApiPluginDescription;
import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.bean.PluginSetDescription;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginSetBuilderTest {

    @Test
    public void keysFollowTheBeanFieldsAndApiPluginsStayApart() throws Exception {
        // The text is lenient JSON with unquoted keys and single-quoted strings, which org.json's
        // JSONObject accepts.
        PluginSetDescription set = PluginSetBuilder.buildPluginSetDescription(new JSONObject(
                "{version: 3, bizVersion: 'b7', commonFeatures: ['f.Common'], mainEntrance: {featurename: 'f.Main',"
                        + " method: 'open'}, bizApiPlugins: [{pluginId: 'api', version: 2, entrance: 'a.Facade',"
                        + " md5: 'ab12', url: 'http://127.0.0.1/a.apk', capability: ['f.Api']}],"
                        + " plugins: [{pluginId: 'p', version: 1, entrance: 'p.Facade', description: 'd',"
                        + " deptsFeature: ['f.Api']}]}"));
        assertEquals(3, set.getVersion());
        assertEquals("b7", set.getBizVersion());
        assertArrayEquals(new String[] {"f.Common"}, set.getCommonFeatures());
        assertEquals("f.Main", set.getEntranceplugin().getFeaturename());
        assertEquals("open", set.getEntranceplugin().getMethod());

        ApiPluginDescription api = set.getApiPlugins()[0];
        assertEquals("api", api.getPluginId());
        assertEquals("ab12", api.getMd5());
        assertEquals("http://127.0.0.1/a.apk", api.getUrl());
        assertArrayEquals(new String[] {"f.Api"}, api.getCapability());
        // The API entry has no deptsFeature key, so the bean holds null rather than an empty
        // array.
        assertNull(api.getDeptsFeature());

        PluginDescription plugin = set.getPlugins()[0];
        // Entries under plugins are built as the base type, not as ApiPluginDescription, even when
        // they depend on an API plugin's capability.
        assertFalse(plugin instanceof ApiPluginDescription);
        assertEquals("p.Facade", plugin.getEntrance());
        assertEquals(1, plugin.getVersion());
        assertEquals("d", plugin.getDescription());
        assertArrayEquals(new String[] {"f.Api"}, plugin.getDeptsFeature());
        // md5, url and capability are absent from this entry, so each comes back null.
        assertTrue(plugin.getMd5() == null && plugin.getUrl() == null && plugin.getCapability() == null);
    }

    @Test(expected = JSONException.class)
    public void pluginWithoutEntranceIsRefused() throws Exception {
        // The entry has pluginId and version but no entrance, which is enough for the builder to
        // refuse it.
        PluginSetBuilder.buildPluginSetDescription(new JSONObject(
                "{version: 1, plugins: [{pluginId: 'p', version: 1}]}"));
    }
}
