/*
 * Loads the Clojure test namespace with require, runs its tests and fails this JUnit test when the
 * summary map reports any failure or any error, the two counts being summed.
 */
package galvotor.puppetserver.ca;

import static org.junit.Assert.assertEquals;

import clojure.java.api.Clojure;
import clojure.lang.RT;
import org.junit.Test;

// Runs the clojure.test suite of migration-core under Maven Surefire.
public class MigrationCoreTest {
    @Test
    public void clojureTests() {
        Object ns = Clojure.read("galvotor.puppetserver.ca.migration-core-test");
        Clojure.var("clojure.core", "require").invoke(ns);
        Object counts = Clojure.var("clojure.test", "run-tests").invoke(ns);
        assertEquals(0L, ((Number) RT.get(counts, Clojure.read(":fail"))).longValue()
                + ((Number) RT.get(counts, Clojure.read(":error"))).longValue());
    }
}
