/*
 * Returns the CA key passphrase stored in a text file, trimmed, or throws an ExceptionInfo whose
 * data holds :kind missing-passphrase-file and the path when the file does not exist.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.ExceptionInfo;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Util;
import java.nio.file.Files;
import java.nio.file.Path;

public final class migration_core$read_passphrase_file extends AFunction {
    public static final Keyword KIND = RT.keyword(null, "kind");
    public static final Keyword PATH = RT.keyword(null, "path");
    public static final Keyword MISSING_PASSPHRASE_FILE = RT.keyword("galvotor.puppetserver.ca.migration-core", "missing-passphrase-file");

    public Object invoke(Object path) {
        Path file = Path.of((String) path);
        if (!Files.exists(file)) {
            throw new ExceptionInfo("Passphrase file " + path + " not found: restore the file that holds the passphrase of"
                    + " the CA key in the database, or write one with write-passphrase! before the first import",
                    RT.map(KIND, MISSING_PASSPHRASE_FILE, PATH, path));
        }
        try {
            // Trimming drops a trailing newline, so a file saved with one and a file saved without
            // give the same passphrase.
            return Files.readString(file).trim();
        } catch (Exception e) {
            throw Util.sneakyThrow(e);
        }
    }
}
