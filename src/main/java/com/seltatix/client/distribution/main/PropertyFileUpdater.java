/*
 * Edits a key=value text file in place by applying a map of instructions whose keys start with a
 * control character: '+' adds a line if the key is absent, '-' removes its line, and '>' rewrites
 * its line if present. updateProperties loads the whole file into a buffer, applies each entry to
 * that buffer, then saves it back, so reading must come before update and writing. Lines end with
 * CRLF for files with an ini extension and with LF otherwise. Any IOException from loading or
 * saving is logged and not thrown.
 */
package com.seltatix.client.distribution.main;

import com.seltatix.client.distribution.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

final class PropertyFileUpdater {

    private static final Logger LOG = Logger.getLogger(PropertyFileUpdater.class.getSimpleName());

    private final File propertyFile;
    private final Map<String, String> update;
    private final String lineBreak;

    private StringBuilder modification;

    private PropertyFileUpdater(File aPropertyFile, Map<String, String> aUpdate) {
        propertyFile = aPropertyFile;
        update = aUpdate;
        // For 'launcher.INI' the lowercased extension is 'ini', which gives CRLF line breaks.
        String fileExt = StringUtils.substringAfterLast(propertyFile.getName(), '.').toLowerCase();
        lineBreak = StringUtils.equals(fileExt, "ini") ? "\r\n" : "\n"; // NOI18N
    }

    public static void updateProperties(File aPropertyFile, Map<String, String> aUpdate) {
        PropertyFileUpdater updater = new PropertyFileUpdater(aPropertyFile, aUpdate);
        try {
            updater.readProperties();
            updater.update();
            updater.writeProperties();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, e, () -> "Could not update peroperty file '" + aPropertyFile.getName() + "'!");
        }
    }

    private void readProperties() throws IOException {
        byte[] bytes = FileUtils.load(propertyFile);
        // ISO-8859-1 maps each byte to one char and back, so bytes outside the edited lines are
        // written back unchanged.
        modification = new StringBuilder(bytes.length * 2);
        modification.append(new String(bytes, StandardCharsets.ISO_8859_1));
    }

    private void writeProperties() throws IOException {
        byte[] bytes = modification.toString().getBytes(StandardCharsets.ISO_8859_1);
        FileUtils.save(propertyFile, bytes);
    }

    public void update() {
        // Blank keys are skipped, which also keeps charAt(0) in handleProperty from failing on an
        // empty key. Entries are applied in the map's iteration order, each against the buffer as
        // left by the previous ones.
        update.entrySet().stream().
                filter(entry -> StringUtils.isNotBlank(entry.getKey())).
                forEach(this::handleProperty);
    }

    private void handleProperty(Map.Entry<String, String> aEntry) {
        String key = aEntry.getKey();
        // The first character selects the action and the rest is the property name, e.g.
        // '>timeout' modifies 'timeout'; any other first character only logs a warning.
        char ctrl = key.charAt(0);
        key = key.substring(1);
        String value = aEntry.getValue();
        switch (ctrl) {
            case '+':
                LOG.log(Level.FINEST, "add property ''{0}'' if not exists!", key);
                add(key, value);
                break;
            case '-':
                LOG.log(Level.FINEST, "remove property ''{0}''", key);
                remove(key);
                break;
            case '>':
                LOG.log(Level.FINEST, "modify property ''{0}'' if exists!", key);
                replace(key, value);
                break;
            default:
                LOG.log(Level.WARNING, "illegal control char for property ''{0}''!", key);
        }
    }

    private void add(String aKey, String aValue) {
        // Appends only when the key has no line yet, first closing an unterminated last line; with
        // LF, adding b=2 to 'a=1' gives 'a=1\nb=2\n'.
        if (findLine(aKey) < 0) {
            if (shoudAddLineBreak()) {
                modification.append(lineBreak);
            }
            modification.append(toLineText(aKey, aValue));
        }
    }

    private boolean shoudAddLineBreak() {
        int end = modification.length();
        // A buffer shorter than the line break, including an empty one, gets no leading break.
        int start = end - lineBreak.length();
        if (start < 0) {
            return false;
        }
        return !lineBreak.equals(modification.subSequence(start, end));
    }

    private void remove(String aKey) {
        int idx = findLine(aKey);
        if (idx >= 0) {
            removeLine(idx);
        }
    }

    private void replace(String aKey, String aValue) {
        int idx = findLine(aKey);
        if (idx >= 0) {
            replaceLine(idx, toLineText(aKey, aValue));
        }
    }

    private String toLineText(String aKey, String aValue) {
        return aKey.trim() + '=' + aValue + lineBreak;
    }

    /**
     * Returns the offset where the key's line starts, or -1. A line matches when it starts with
     * the key followed by '=' or by a line break, or, at offset 0 only, when the key is the entire
     * buffer.
     */
    private int findLine(String aKey) {
        // Alg.: Current line start/end, property name start match, property value?
        if (modification.length() < aKey.length()) {
            return -1;
        }
        // The compared sequence has the key's length, so contains holds only when it equals the
        // key.
        if (aKey.contains(modification.subSequence(0, aKey.length()))) { // Check start of this line
            if (modification.length() == aKey.length()) {
                return 0;
            }
            char next = modification.charAt(aKey.length());
            if (next == '=') {
                return 0;
            }
            if (aKey.length() + lineBreak.length() <= modification.length()
                    && lineBreak.equals(modification.subSequence(aKey.length(), aKey.length() + lineBreak.length()))) { // Check end of this line
                return 0;
            }
        }
        // Search match in rest
        int result = modification.indexOf(lineBreak + aKey + '=');
        if (result >= 0) {
            return result + lineBreak.length();
        }
        result = modification.indexOf(lineBreak + aKey + lineBreak);
        return (result >= 0) ? result + lineBreak.length() : -1;
    }

    private void removeLine(int aIndex) {
        replaceLine(aIndex, StringUtils.EMPTY);
    }

    private void replaceLine(int aIndex, String aLine) {
        // The line runs up to and including its break, or to the buffer end for a last line
        // without one; removing 'b' from 'a=1\nb=2\n' replaces offsets 4 to 8 with nothing,
        // leaving 'a=1\n'.
        int last = modification.indexOf(lineBreak, aIndex);
        last = last < 0 ? modification.length() : last + lineBreak.length();
        modification.replace(aIndex, last, aLine);
    }
}
