/* Stand-in for WebLogic Server's weblogic.diagnostics.image.ImageManager (host API, not part of this project): keeps the image sources and writes diagnostic images as zip files, one entry per source. */
package weblogic.diagnostics.image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jvnet.hk2.annotations.Service;

/**
 * The server's diagnostic image service, found through HK2.
 */
@Service
public class ImageManager {

    private final Map<String, ImageSource> sources = new ConcurrentSkipListMap<>();

    public void registerImageSource(String name, ImageSource source) {
        sources.put(name, source);
    }

    public void unregisterImageSource(String name) throws ImageSourceNotFoundException {
        if (sources.remove(name) == null) {
            throw new ImageSourceNotFoundException("No image source registered as " + name);
        }
    }

    /**
     * Writes a diagnostic image into {@code directory}: a zip file with an entry "NAME.img" per source, for the
     * whole server, or, when {@code partitionName} is not null, for that partition (partition-aware sources only).
     * A source that fails is left out, with its error printed.
     */
    public File createDiagnosticImage(File directory, String partitionName) throws IOException {
        directory.mkdirs();
        File image = new File(directory, "diagnostic_image_" + (partitionName == null ? "" : partitionName + "_")
                + System.currentTimeMillis() + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(image))) {
            // the sources close their writers; the zip must stay open
            FilterOutputStream entry = new FilterOutputStream(zip) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            };
            for (Map.Entry<String, ImageSource> source : sources.entrySet()) {
                if (partitionName != null && !(source.getValue() instanceof PartitionAwareImageSource)) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(source.getKey() + ".img"));
                try {
                    if (partitionName == null) {
                        source.getValue().createDiagnosticImage(entry);
                    } else {
                        ((PartitionAwareImageSource) source.getValue()).createDiagnosticImage(partitionName, entry);
                    }
                } catch (ImageSourceCreationException e) {
                    System.err.println("Image source " + source.getKey() + " failed: " + e);
                }
                zip.closeEntry();
            }
        }
        return image;
    }
}
