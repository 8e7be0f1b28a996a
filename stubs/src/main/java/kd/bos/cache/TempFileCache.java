// Stand-in for the host platform's temporary file cache: bytes kept in memory under a generated url.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * Ignores the timeout; bytes stay until remove, where the platform cache expires them.
     */
    public String saveAsUrl(String name, byte[] data, int timeout) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, data);
        return url;
    }

    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            return saveAsUrl(name, IOUtils.toByteArray(in), timeout);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public void remove(String url) {
        files.remove(url);
    }
}
