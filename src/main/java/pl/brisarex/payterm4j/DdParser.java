/*
 * Parses semicolon-separated key#value text into an insertion-ordered map, with repeated keys
 * collecting their values in order.
 */
package pl.brisarex.payterm4j;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

class DdParser {

    public static LinkedHashMap<String, List<String>> parse(String ddData) {
        var ddMap = new LinkedHashMap<String, List<String>>();

        var pairs = ddData.split(";");
        for (String pair : pairs) {
            // Limit 2 keeps later '#' in the value and pairs without '#' are dropped, e.g.
            // "A#1;B;A#2#x" gives {A=[1, 2#x]}.
            var tuple = pair.split("#", 2);
            if (tuple.length == 2) {
                ddMap.computeIfAbsent(tuple[0], s -> new ArrayList<>()).add(tuple[1]);
            }
        }
        return ddMap;
    }

}
