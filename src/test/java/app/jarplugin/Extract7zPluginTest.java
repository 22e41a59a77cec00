/*
 * Checks the 7z extraction method end to end. Each test builds a MainActivity so its plugins
 * register on a real engine, then drives the channel through DartSide as Dart would. It inspects
 * both the reply and the native-to-Dart calls that DartSide records. Archives are written on the
 * spot with commons-compress, so entries, methods, sizes and times are known exactly.
 */
package app.jarplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.selrenix.DartSide;
import com.example.selrenix.MainActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The 7z plugin (registered by MainActivity) on channel com.selrenix/archive_extract, on archives made here with commons-compress. */
@RunWith(RobolectricTestRunner.class)
public class Extract7zPluginTest {
    private static final String CH = "com.selrenix/archive_extract";
    /**
     * A whole number of seconds, as is TIME + 60_000, so the time checks hold even where files
     * keep modification times only to the second.
     */
    private static final long TIME = 1_600_000_000_000L;
    private FlutterEngine engine;
    private DartSide dart;
    private File dir;

    @Before
    public void setUp() throws IOException {
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
        dart = new DartSide(engine);
        dir = Files.createTempDirectory("7z").toFile();
    }

    @After
    public void tearDown() {
        engine.destroy();
    }

    /**
     * Every call carries requestId r1, which the progress events must echo back; a null archive or
     * destination still goes into the map as a key with a null value.
     */
    private MethodChannel.Reply extract(String archive, String destination) {
        Map<String, Object> args = new HashMap<>();
        args.put("archivePath", archive);
        args.put("destinationDir", destination);
        args.put("requestId", "r1");
        return dart.call(CH, "extract7z", args);
    }

    /**
     * A null data array makes a directory entry with no content written, and a null method leaves
     * the output file's default content method. closeArchiveEntry must follow every
     * putArchiveEntry, even with no data, before the next entry starts.
     */
    private void add(SevenZOutputFile out, String name, byte[] data, SevenZMethod method, long time) throws IOException {
        SevenZArchiveEntry entry = new SevenZArchiveEntry();
        entry.setName(name);
        entry.setDirectory(data == null);
        entry.setLastModifiedDate(new Date(time));
        if (method != null) {
            entry.setContentMethods(Collections.singletonList(new SevenZMethodConfiguration(method)));
        }
        out.putArchiveEntry(entry);
        if (data != null) {
            out.write(data);
        }
        out.closeArchiveEntry();
    }

    @Test
    public void extractsFilesFolderAndTimesWithProgress() throws IOException {
        byte[] text = "hello 7z".getBytes(StandardCharsets.UTF_8);
        byte[] big = new byte[700_000];
        // Seeded random bytes barely compress, so the LZMA2 entry is reproducible and large enough
        // to span several progress reports.
        new Random(7).nextBytes(big);
        File archive = new File(dir, "a.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
            add(out, "readme.txt", text, SevenZMethod.COPY, TIME);
            add(out, "folder", null, null, TIME);
            add(out, "folder/data.bin", big, SevenZMethod.LZMA2, TIME + 60_000);
            add(out, "folder/empty.txt", new byte[0], null, TIME);
        }
        File out = new File(dir, "out");
        MethodChannel.Reply reply = extract(archive.getPath(), out.getPath());
        assertEquals(reply.toString(), true, reply.value);
        assertArrayEquals(text, Files.readAllBytes(new File(out, "readme.txt").toPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(out, "folder/data.bin").toPath()));
        assertEquals(0, new File(out, "folder/empty.txt").length());
        assertTrue(new File(out, "folder").isDirectory());
        assertEquals(TIME, new File(out, "readme.txt").lastModified());
        assertEquals(TIME + 60_000, new File(out, "folder/data.bin").lastModified());

        // Only file bytes count: 8 for readme.txt plus 700000 for data.bin gives 700008, while the
        // directory and the empty file add nothing.
        long total = text.length + big.length;
        Map<?, ?> first = (Map<?, ?>) dart.await("onExtractProgress", 1000).arguments;
        // Map.equals compares boxed values, so completed and total must arrive as Long; an Integer
        // 0 would not match 0L.
        assertEquals(Map.of("requestId", "r1", "completed", 0L, "total", total), first);
        DartSide.Received last = dart.received.get(dart.received.size() - 1);
        assertEquals("onExtractProgress", last.method);
        assertEquals(Map.of("requestId", "r1", "completed", total, "total", total), last.arguments);
        // More than three recorded calls means progress was also reported between the first and
        // last events, not only at the ends.
        assertTrue(dart.received.size() > 3);
    }

    @Test
    public void missingArgumentIsInvalidArgs() {
        MethodChannel.Reply reply = extract(new File(dir, "a.7z").getPath(), null);
        assertEquals("invalid_args", reply.errorCode);
    }

    @Test
    public void missingOrDamagedArchiveIsExtractFailed() throws IOException {
        String out = new File(dir, "out").getPath();
        assertEquals("extract_failed", extract(new File(dir, "none.7z").getPath(), out).errorCode);
        // Unlike the missing path, this file exists, so the failure has to come from reading its
        // contents.
        File damaged = new File(dir, "bad.7z");
        Files.write(damaged.toPath(), new byte[] {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C, 0, 4, 1, 2, 3});
        assertEquals("extract_failed", extract(damaged.getPath(), out).errorCode);
    }
}
