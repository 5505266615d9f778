/*
 * Orders CA entity maps so that each entity comes after the entity whose subject key id equals its
 * issuer key id, letting rows be inserted before anything that points at them. Each pass takes
 * every remaining entity whose issuer is nil or already placed, keeping input order within the
 * pass. For example, root A, intermediate B issued by A and a leaf issued by B take three passes
 * and come out in that order.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.ExceptionInfo;
import clojure.lang.Keyword;
import clojure.lang.PersistentVector;
import clojure.lang.RT;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class migration_core$sort_entities_for_insertion extends AFunction {
    public static final Keyword SUBJECT_KEY_ID = RT.keyword(null, "subject-key-id");
    public static final Keyword ISSUER_KEY_ID = RT.keyword(null, "issuer-key-id");
    public static final Keyword KIND = RT.keyword(null, "kind");
    public static final Keyword ENTITIES = RT.keyword(null, "entities");
    public static final Keyword CIRCULAR_ENTITY_DEPENDENCY = RT.keyword("galvotor.puppetserver.ca.migration-core", "circular-entity-dependency");

    public Object invoke(Object entityMaps) {
        List<Object> remaining = new ArrayList<>(Arrays.asList(RT.seqToArray(RT.seq(entityMaps))));
        List<Object> result = new ArrayList<>();
        Set<Object> placed = new HashSet<>();
        while (!remaining.isEmpty()) {
            List<Object> ready = new ArrayList<>();
            for (Object entity : remaining) {
                Object issuer = RT.get(entity, ISSUER_KEY_ID);
                if (issuer == null || placed.contains(issuer)) {
                    ready.add(entity);
                }
            }
            // No entity became ready, so the rest form a cycle or name an issuer that no entity in
            // the input provides; the exception data lists them under :entities.
            if (ready.isEmpty()) {
                throw new ExceptionInfo("Circular dependency among CA entities",
                        RT.map(KIND, CIRCULAR_ENTITY_DEPENDENCY, ENTITIES, PersistentVector.create(remaining)));
            }
            // Placed ids are only added after the whole pass is collected, so an entity cannot
            // become ready through another entity of the same pass.
            for (Object entity : ready) {
                placed.add(RT.get(entity, SUBJECT_KEY_ID));
            }
            remaining.removeAll(ready);
            result.addAll(ready);
        }
        return PersistentVector.create(result);
    }
}
