/*
 * Shows the prefixes that PropertyFileUpdater.updateProperties reads in update keys: "+" adds a
 * key only if it is missing, "-" removes a key, and ">" replaces a key only if it exists.
 */
package com.seltatix.client.distribution.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyFileUpdaterTest {

    @Test
    void plusAddsMissingMinusRemovesGreaterReplacesExisting(@TempDir Path aDir) throws Exception {
        Path file = aDir.resolve("global.properties");
        // Written as ISO-8859-1, the encoding of properties files.
        Files.write(file, "a=1\nb=2\nc=3\n".getBytes(StandardCharsets.ISO_8859_1));
        Map<String, String> update = new LinkedHashMap<>();
        update.put("+d", "4");
        update.put("+a", "9");
        update.put("-b", "");
        update.put(">c", "7");
        update.put(">e", "5");

        PropertyFileUpdater.updateProperties(file.toFile(), update);

        // Traced, "+d" adds d=4, "+a" keeps a=1, "-b" drops b, ">c" sets c=7, and ">e" adds
        // nothing because e is absent. The file keeps its existing lines in place and appends d.
        assertEquals("a=1\nc=7\nd=4\n", new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
    }
}
