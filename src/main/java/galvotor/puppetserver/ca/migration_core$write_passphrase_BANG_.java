/*
 * Stores the passphrase in a file readable and writable only by its owner by writing a temporary
 * file in the target's directory and moving it into place atomically, so readers see either the
 * old content or the new.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.Util;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;

public final class migration_core$write_passphrase_BANG_ extends AFunction {
    public Object invoke(Object path, Object passphrase) {
        try {
            // Made absolute so getParent is not null for a bare file name such as "passphrase".
            Path target = Path.of((String) path).toAbsolutePath();
            Path dir = Files.createDirectories(target.getParent());
            Path tmp = Files.createTempFile(dir, ".passphrase", ".tmp",
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            Files.writeString(tmp, (String) passphrase);
            // The temporary file lives in the same directory, so the atomic move stays on one file
            // system; no trailing newline is written.
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (Exception e) {
            throw Util.sneakyThrow(e);
        }
    }
}
