// Stand-in for the host platform: the file server; a url is a path of this machine.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileService {

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(Paths.get(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
