// Stand-in for the maker's nuts library (not served by any registry): a local file path only.
package net.obnevex.nuts.io;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class NPath {
    private final Path path;

    private NPath(Path path) {
        this.path = path;
    }

    public static NPath of(String path) {
        return new NPath(Paths.get(path));
    }

    public boolean isRegularFile() {
        return Files.isRegularFile(path);
    }

    public Path toPath() {
        return path;
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
