/*
 * Creates one dynamic test per .txt script found anywhere below the jobs folder, sorted by path.
 * Each script's lines run in a console rooted at that script's own folder.
 */
package kd.scmc.im;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

import kd.bos.stub.Console;

/** Runs every job script under src/test/resources/jobs/<area>/ through the console. */
class JobScriptsTest {

    @TestFactory
    Stream<DynamicTest> jobs() throws IOException {
        Path root = Paths.get("src/test/resources/jobs");
        return Files.walk(root)
                .filter(p -> p.toString().endsWith(".txt"))
                .sorted()
                .map(script -> DynamicTest.dynamicTest(root.relativize(script).toString(), () -> {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    int failed = new Console(script.getParent(), new PrintStream(output, true, "UTF-8"))
                            .run(Files.readAllLines(script, StandardCharsets.UTF_8));
                    // The console returns the number of failed lines. Any nonzero count fails the
                    // test, with the captured UTF-8 output as the failure message.
                    assertEquals(0, failed, output.toString("UTF-8"));
                }));
    }
}
