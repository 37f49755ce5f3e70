import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir
    Path dir;

    @Test
    void runLogNamesEachRoundAndTheNextWeek() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            File folder = dir.resolve("berichte").toFile();
            folder.mkdir();
            Main.main(new String[] {folder.getPath(), dir.resolve("fehlt.pdf").toString(), "Max_Muster", "1", "4", "5", "2026", "max"});
        } finally {
            System.setOut(console);
        }
        String log = out.toString();
        assertTrue(log.contains("Started round: 0\nCheckpoint: 1\n"), log);
        assertTrue(log.contains("Ended round: 1 (KW: 5)\n"), log);
        assertTrue(log.endsWith("Finished! Next week would be: KW6\n"), log);
    }
}
