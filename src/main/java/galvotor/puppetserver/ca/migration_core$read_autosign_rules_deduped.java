/*
 * Reads an autosign rules file into a vector of maps with :rule and :sort-order, dropping blank
 * lines, comments and repeated rules. A nil path or a missing file yields an empty vector rather
 * than an error.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.PersistentVector;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class migration_core$read_autosign_rules_deduped extends AFunction {
    public static final Var LOG_VAR = RT.var("clojure.tools.logging", "log*");
    public static final Var LOGGER_FACTORY_VAR = RT.var("clojure.tools.logging", "*logger-factory*");
    public static final Var GET_LOGGER_VAR = RT.var("clojure.tools.logging.impl", "get-logger");
    public static final Keyword WARN = RT.keyword(null, "warn");
    public static final Keyword RULE = RT.keyword(null, "rule");
    public static final Keyword SORT_ORDER = RT.keyword(null, "sort-order");

    public Object invoke(Object autosignPath) {
        if (autosignPath == null || !Files.exists(Path.of((String) autosignPath))) {
            return PersistentVector.EMPTY;
        }
        List<Object> rules = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try {
            for (String line : Files.readAllLines(Path.of((String) autosignPath))) {
                String rule = line.trim();
                // Lines are trimmed first, so indented comments and whitespace-only lines are
                // skipped too.
                if (rule.isEmpty() || rule.startsWith("#")) {
                    continue;
                }
                // Only the first occurrence of a rule is kept, compared after trimming. sort-order
                // is the number of rules kept before it, so the lines a, #x, b, a give a at 0 and
                // b at 1, with one warning logged for the second a.
                if (seen.add(rule)) {
                    rules.add(RT.map(RULE, rule, SORT_ORDER, (long) rules.size()));
                } else {
                    Object logger = ((IFn) GET_LOGGER_VAR.getRawRoot()).invoke(LOGGER_FACTORY_VAR.deref(), "galvotor.puppetserver.ca.migration-core");
                    ((IFn) LOG_VAR.getRawRoot()).invoke(logger, WARN, null, "Duplicate autosign rule ignored: " + rule);
                }
            }
        } catch (Exception e) {
            throw Util.sneakyThrow(e);
        }
        return PersistentVector.create(rules);
    }
}
