/*
 * Turns a semicolon-separated rule text into named bit-field rules and cuts those fields out of
 * raw byte arrays. The constructor parses each line into a ParseRule keyed by its first field. get
 * applies one rule to an array the caller supplies. getMap hands out the same map, so callers can
 * walk every rule and call get for each name.
 */
package com.peldera.apible;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

public class BleParser {
    private HashMap<String, ParseRule> rules = new HashMap<>();

    public BleParser(String text) {
        parseRules(text);
    }

    private void parseRules(String text) {
        String[] lines = text.split("\r?\n");
        for (String line : lines) {
            // Lines starting with # and empty lines are skipped. A line with fewer than six
            // fields, or with a non-numeric field, throws while parsing. A repeated name replaces
            // the earlier rule.
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            String[] splits = line.split(";");
            ParseRule element = new ParseRule(splits);
            this.rules.put(splits[0], element);
        }
    }

    public byte[] get(String key, byte[] data) {
        ParseRule rule = this.rules.get(key);
        if (rule != null) {

            List<Byte> bytes = new ArrayList<>();

            for (int i = rule.firstByte; i <= rule.lastByte; i++) {
                byte result = 0;
                BitSet set = BitSet.valueOf(new byte[]{data[i]});
                // Bits startBit up to but not including endBit are shifted down to bit 0, and the
                // same range applies to every byte from firstByte through lastByte inclusive.
                // BitSet.valueOf numbers bit 0 as the least significant bit. For example, 0xB4
                // with bits 2 to 5 keeps bits 1, 0 and 1, which gives 5.
                for (int j = rule.startBit; j < rule.endBit; j++) {
                    int k = (set.get(j) ? 1 : 0);
                    result |= k << (j - rule.startBit);
                }
                bytes.add(result);
            }

            byte[] result = new byte[bytes.size()];

            for (int i = 0; i < bytes.size(); i++)
                result[i] = bytes.get(i);

            return result;
        }

        // An unknown key yields null, not an empty array.
        return null;
    }

    public HashMap<String, ParseRule> getMap() {
        // The live map is returned, so any change a caller makes alters the rules that get uses.
        return rules;
    }

    class ParseRule {
        /**
         * CarStatus.update reads source to pick which payload the rule is applied to.
         */
        int source;
        int firstByte;
        int startBit;
        int lastByte;
        int endBit;

        ParseRule(String[] splits) {
            source = Integer.parseInt(splits[1]);
            firstByte = Integer.parseInt(splits[2]);
            startBit = Integer.parseInt(splits[3]);
            lastByte = Integer.parseInt(splits[4]);
            endBit = Integer.parseInt(splits[5]);
        }
    }
}
