/*
 * Runs Main.main end to end inside a JUnit temporary directory and checks what it leaves behind.
 * The run log is captured by swapping standard output, and the weekly report PDFs are opened with
 * PDFBox to read their form fields and the page counts of the merged files. Before a run, notes go
 * in as text files under notizen/kwN beside the berichte target folder. The last test also needs a
 * local MySQL database: it seeds the users table and passes the connection settings through system
 * properties.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    /**
     * Each test gets a fresh directory, so reports never carry over between tests; only runs
     * inside one test share a folder.
     */
    @TempDir
    Path dir;

    /** Runs the program as its user does, with the target folder "berichte" in dir, and returns its log. */
    private String run(String vorlage, String startweek, String endweek, String year, String user) {
        // The log is written to System.out, so it is captured here with autoflush, and the finally
        // block restores the console even if main throws.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            File folder = dir.resolve("berichte").toFile();
            // mkdir just returns false when an earlier run in the same test already made the
            // folder.
            folder.mkdir();
            // The arguments are, in order: target folder, template, a name with an underscore for
            // the space (the report shows Max Muster), training year, first week, last week, year
            // and user name.
            Main.main(new String[] {folder.getPath(), vorlage, "Max_Muster", "1", startweek, endweek, year, user});
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    private void note(int week, String file, String text) throws IOException {
        // createDirectories also succeeds when the week folder already exists, so one week can
        // hold several notes.
        Path kw = Files.createDirectories(dir.resolve("notizen/kw" + week));
        Files.writeString(kw.resolve(file), text);
    }

    private PDDocument report(String path) throws IOException {
        // The caller must close the returned document.
        return PDDocument.load(dir.resolve("berichte").resolve(path).toFile());
    }

    private String field(String path, String name) throws IOException {
        try (PDDocument document = report(path)) {
            return document.getDocumentCatalog().getAcroForm().getField(name).getValueAsString();
        }
    }

    @Test
    void runLogNamesEachRoundAndTheNextWeek() {
        // The template does not exist, yet the log is still expected. Weeks 4 and 5 give rounds 0
        // and 1, and the week after 5 is 6.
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
        // A relative template path resolves against the working directory.
        run("vorlage.pdf", "4", "6", "2026", "max");
        // The folder is the month of the week's Monday. KW4 of 2026 runs 19.01.26 to 25.01.26. KW5
        // starts 26 January and stays in JANUARY though it ends on 1 February. KW6 starts 2
        // February.
        String kw4 = "JANUARY/Wochenbericht_2026_KW4.pdf";
        String kw5 = "JANUARY/Wochenbericht_2026_KW5.pdf";
        String unterweisung = "Unterweisungen, betrieblicher Unterricht, sonstige Schulungen";
        assertEquals("Max Muster", field(kw4, "Name desder Auszubildenden"));
        assertEquals("1", field(kw4, "Ausbildungsjahr"));
        assertEquals("19.01.26", field(kw4, "Ausbildungswoche vom"));
        assertEquals("25.01.26", field(kw4, "bis zum"));
        // The empty line between the two notes is dropped.
        assertEquals("Lager sortiert\nKunden beraten\n", field(kw4, "Betriebliche Tätigkeiten"));
        assertEquals("Mathematik\n", field(kw4, "Themen des Berufsschulunterrichts"));
        // A week with no note folder gets empty text fields.
        assertEquals("", field(kw5, "Betriebliche Tätigkeiten"));
        assertEquals("", field(kw5, unterweisung));
        assertEquals("", field(kw5, "Themen des Berufsschulunterrichts"));
        assertEquals("Brandschutz\n", field("FEBRUARY/Wochenbericht_2026_KW6.pdf", unterweisung));
    }

    @Test
    void mergedPdfHoldsTheMonthsWeeksInOrder() throws IOException {
        run("vorlage.pdf", "4", "6", "2026", "max");
        // Both runs write into the same berichte folder. KW9 and KW10 of 2027 start on 1 and 8
        // March, so MARCH gets two pages.
        run("vorlage.pdf", "9", "10", "2027", "max");
        try (PDDocument january = report("JANUARY/merged.pdf");
             PDDocument february = report("FEBRUARY/merged.pdf");
             PDDocument march = report("MARCH/merged.pdf")) {
            assertEquals(2, january.getNumberOfPages());
            assertEquals(1, february.getNumberOfPages());
            assertEquals(2, march.getNumberOfPages());
            // The first March page holds 01.03.27, the Monday of KW9, which shows the pages follow
            // week order.
            assertTrue(march.getPage(0).getAnnotations().stream()
                    .anyMatch(widget -> "01.03.27".equals(widget.getCOSObject().getString(COSName.V))));
        }
    }

    @Test
    void hoursOfEvenAndOddWeeksComeFromTheUsersTable() throws IOException, SQLException {
        String url = "jdbc:mysql://localhost:3306/stock_db";
        try (Connection connection = DriverManager.getConnection(url, "root", "");
             PreparedStatement delete = connection.prepareStatement("DELETE FROM users WHERE username = ?");
             PreparedStatement insert = connection.prepareStatement("INSERT INTO users (username, geradeWochen, ungeradeWochen) VALUES (?, ?, ?)")) {
            // Each row is deleted before it is inserted, so a rerun leaves one row per user; the
            // second user has no hours for odd weeks.
            for (Object[] row : new Object[][] {{"test_beide", 8, 16}, {"test_nur_gerade", 8, null}}) {
                delete.setString(1, (String) row[0]);
                delete.executeUpdate();
                insert.setString(1, (String) row[0]);
                insert.setObject(2, row[1]);
                insert.setObject(3, row[2]);
                insert.executeUpdate();
            }
        }
        // These settings are cleared again in finally, so later tests run without them.
        System.setProperty("db.url", url);
        System.setProperty("db.user", "root");
        System.setProperty("db.password", "");
        try {
            run("vorlage.pdf", "4", "5", "2026", "test_beide");
            run("vorlage.pdf", "6", "7", "2026", "test_nur_gerade");
            // This user has no row in the table.
            run("vorlage.pdf", "8", "8", "2026", "test_unbekannt");
        } finally {
            System.clearProperty("db.url");
            System.clearProperty("db.user");
            System.clearProperty("db.password");
        }
        // Even KW4 takes geradeWochen 8 into Stunden_2 and odd KW5 takes ungeradeWochen 16, while
        // Stunden shows 30 and 22, so each week's two fields add up to 38.
        assertEquals("8", field("JANUARY/Wochenbericht_2026_KW4.pdf", "Stunden_2"));
        assertEquals("30", field("JANUARY/Wochenbericht_2026_KW4.pdf", "Stunden"));
        assertEquals("16", field("JANUARY/Wochenbericht_2026_KW5.pdf", "Stunden_2"));
        assertEquals("22", field("JANUARY/Wochenbericht_2026_KW5.pdf", "Stunden"));
        assertEquals("30", field("FEBRUARY/Wochenbericht_2026_KW6.pdf", "Stunden"));
        // A null hours column, as in odd KW7, or an unknown user, as in KW8, leaves both hour
        // fields empty.
        assertEquals("", field("FEBRUARY/Wochenbericht_2026_KW7.pdf", "Stunden_2"));
        assertEquals("", field("FEBRUARY/Wochenbericht_2026_KW7.pdf", "Stunden"));
        assertEquals("", field("FEBRUARY/Wochenbericht_2026_KW8.pdf", "Stunden_2"));
        assertEquals("", field("FEBRUARY/Wochenbericht_2026_KW8.pdf", "Stunden"));
    }
}
