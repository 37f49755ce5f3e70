import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir
    Path dir;

    /** Runs the program as its user does, with the target folder "berichte" in dir, and returns its log. */
    private String run(String vorlage, String startweek, String endweek, String year, String user) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            File folder = dir.resolve("berichte").toFile();
            folder.mkdir();
            Main.main(new String[] {folder.getPath(), vorlage, "Max_Muster", "1", startweek, endweek, year, user});
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    private void note(int week, String file, String text) throws IOException {
        Path kw = Files.createDirectories(dir.resolve("notizen/kw" + week));
        Files.writeString(kw.resolve(file), text);
    }

    private PDDocument report(String path) throws IOException {
        return PDDocument.load(dir.resolve("berichte").resolve(path).toFile());
    }

    @Test
    void runLogNamesEachRoundAndTheNextWeek() {
        String log = run(dir.resolve("fehlt.pdf").toString(), "4", "5", "2026", "max");
        assertTrue(log.contains("Started round: 0\nCheckpoint: 1\n"), log);
        assertTrue(log.contains("Ended round: 1 (KW: 5)\n"), log);
        assertTrue(log.endsWith("Finished! Next week would be: KW6\n"), log);
    }

    @Test
    void reportsHoldTheWeeksValuesAndNotes() throws IOException {
        note(4, "betrieb.txt", "Lager sortiert\n\nKunden beraten\n");
        note(4, "schule.txt", "Mathematik\n");
        note(6, "unterweisung.txt", "Brandschutz\n");
        run("vorlage.pdf", "4", "6", "2026", "max");
        try (PDDocument kw4 = report("JANUARY/Wochenbericht_2026_KW4.pdf");
             PDDocument kw5 = report("JANUARY/Wochenbericht_2026_KW5.pdf");
             PDDocument kw6 = report("FEBRUARY/Wochenbericht_2026_KW6.pdf")) {
            PDAcroForm form = kw4.getDocumentCatalog().getAcroForm();
            assertEquals("Max Muster", form.getField("Name desder Auszubildenden").getValueAsString());
            assertEquals("1", form.getField("Ausbildungsjahr").getValueAsString());
            assertEquals("19.01.26", form.getField("Ausbildungswoche vom").getValueAsString());
            assertEquals("25.01.26", form.getField("bis zum").getValueAsString());
            assertEquals("Lager sortiert\nKunden beraten\n", form.getField("Betriebliche Tätigkeiten").getValueAsString());
            assertEquals("Mathematik\n", form.getField("Themen des Berufsschulunterrichts").getValueAsString());
            PDAcroForm empty = kw5.getDocumentCatalog().getAcroForm();
            assertEquals("", empty.getField("Betriebliche Tätigkeiten").getValueAsString());
            assertEquals("", empty.getField("Unterweisungen, betrieblicher Unterricht, sonstige Schulungen").getValueAsString());
            assertEquals("", empty.getField("Themen des Berufsschulunterrichts").getValueAsString());
            assertEquals("Brandschutz\n", kw6.getDocumentCatalog().getAcroForm()
                    .getField("Unterweisungen, betrieblicher Unterricht, sonstige Schulungen").getValueAsString());
        }
    }

    @Test
    void mergedPdfHoldsTheMonthsWeeksInOrder() throws IOException {
        run("vorlage.pdf", "4", "6", "2026", "max");
        run("vorlage.pdf", "9", "10", "2027", "max");
        try (PDDocument january = report("JANUARY/merged.pdf");
             PDDocument february = report("FEBRUARY/merged.pdf");
             PDDocument march = report("MARCH/merged.pdf")) {
            assertEquals(2, january.getNumberOfPages());
            assertEquals(1, february.getNumberOfPages());
            assertEquals(2, march.getNumberOfPages());
            assertTrue(march.getPage(0).getAnnotations().stream()
                    .anyMatch(widget -> "01.03.27".equals(widget.getCOSObject().getString(COSName.V))));
        }
    }
}
