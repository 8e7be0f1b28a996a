// Stand-in for the host platform's file service: bytes kept in memory, keyed by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String upload(FileItem item) {
        String path = item.getPath() != null ? item.getPath() : "/" + item.getFileName();
        try {
            files.put(path, IOUtils.toByteArray(item.getInputStream()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public InputStream getInputStream(String path) {
        byte[] data = files.get(path);
        if (data == null) {
            throw new IllegalArgumentException("no file at " + path);
        }
        return new ByteArrayInputStream(data);
    }

}
