package radioapi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the radio API stand-in on port 80 (where the hosts file sends radio-api.example) over a
 * data file that the test writes.
 */
public class RadioApi extends ExternalResource {

    public Path data;
    public RadioApiServer server;

    /**
     * Categories 1, 2 and 5 (podcasts); "Station 1" to "Station 10" in category 1 (9 and 10 in
     * 2), Station i with i + 2 views, added on day 20 - i; two podcasts, the oldest, with 1 and 2
     * views.
     */
    public static List<String> sample() {
        List<String> lines = new ArrayList<>(Arrays.asList("category|1|Bachata|bachata.png",
                "category|2|Salsa|salsa.png", "category|5|Podcasts|podcasts.png",
                "station|11|Podcast A|5|pa.png|http://stream.test/11|1|2025-01-01",
                "station|12|Podcast B|5|pb.png|http://stream.test/12|2|2025-01-02"));
        for (int i = 1; i <= 10; i++) {
            lines.add("station|" + i + "|Station " + i + "|" + (i <= 8 ? 1 : 2) + "|s" + i + ".png|http://stream.test/"
                    + i + "|" + (i + 2) + "|2026-01-" + (20 - i));
        }
        return lines;
    }

    @Override
    protected void before() throws IOException {
        data = Files.createTempFile("radio-data", ".txt");
        write(sample());
        server = new RadioApiServer(data, 80);
    }

    @Override
    protected void after() {
        server.stop();
        data.toFile().delete();
    }

    public void write(List<String> lines) throws IOException {
        Files.write(data, lines);
    }

    /** Runs the main looper, where the answers arrive, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
