/*
 * Checks that loading settings merges an included file, scalar options, the compression list and
 * the folder map in both its string and object forms. It also checks that FolderConfig resolves a
 * mapping against the loaded settings.
 */
package net.obnevex.nrepo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.nuts.elem.NElementReader;

class MainRepoServletSettingsTest {

    @Test
    void loadsIncludesAndBothFolderForms(@TempDir Path dir) throws Exception {
        Path included = dir.resolve("base.tson");
        Files.writeString(included, "{ readOnly: false, listing: true, debug: 3, folders: { \"lib\": \"/srv/lib\" } }");
        Path main = dir.resolve("nrepo.tson");
        // The property must be set before loading, so that ${nrepo.test.dir} in the include path
        // and in the folder paths can be expanded.
        System.setProperty("nrepo.test.dir", dir.toString());
        Files.writeString(main, "{\n"
                + "  include(\"${nrepo.test.dir}/base.tson\")\n"
                + "  debug: 1\n"
                + "  useBomIfPresent: \"pass-through\"\n"
                + "  gzip: \"true\"\n"
                + "  folders: {\n"
                + "    \"docs\": \"${nrepo.test.dir}/docs\"\n"
                + "    \"web\": { path: \"${nrepo.test.dir}/web\", list: false, readOnly: true, template: \"t.html\", css: \"s.css\" }\n"
                + "    skipped: \"/srv/name-key\"\n"
                + "  }\n"
                + "}\n");
        MainRepoServletSettings s = new MainRepoServletSettings();
        s.load(NElementReader.ofTson().read(main), main.toString(), 0);

        // the include is read before the rest of the file, which overrides it
        assertEquals(1, s.debug);
        assertFalse(s.readOnly);
        // readOnly and list come only from the included file, because the main file does not
        // override them.
        assertTrue(s.list);
        assertEquals(BomConfig.PASS_THROUGH, s.useBomIfPresent);
        // gzip "true" gives exactly one compression format, with extension ".gz".
        assertEquals(1, s.compressionFormats.length);
        assertEquals(".gz", s.compressionFormats[0].extension);
        // Included folders come first, then the main file's folders in order. The unquoted key
        // "skipped" does not become a folder.
        assertEquals("[lib, docs, web]", s.folders.keySet().toString());

        FolderMapping docs = s.folders.get("docs");
        // The mapping keeps the raw path text; FolderConfig expands the property, as web.path()
        // shows below.
        assertEquals("${nrepo.test.dir}/docs", docs.path);
        // The string form sets no list option, so it stays null.
        assertNull(docs.list);
        FolderConfig web = new FolderConfig(s.folders.get("web"), s);
        assertEquals(dir + "/web", web.path());
        assertFalse(web.list());
        assertTrue(web.readOnly());
        assertEquals("t.html", web.template());
        assertEquals("s.css", web.css());
        // The full web path is "/" followed by the folder key.
        assertEquals("/web", web.webPathFull());
    }
}
