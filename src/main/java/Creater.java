/*
 * Builds one filled PDF form per calendar week, from the start week to the end week inclusive,
 * then merges the week PDFs of each month folder into one file. First, one database lookup by
 * username loads two hour values, one used for even weeks and one for odd weeks. Each round reads
 * three note files for the week, substitutes letter markers through replace, computes the Monday
 * and Sunday dates, and fills the template. It then saves the week PDF into a subfolder named
 * after the Monday's month and rebuilds merged.pdf there. Per-week strings and hour values are
 * cleared at the end of each round.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

public class Creater {
    /**
     * The week and year arguments are parsed up front, so a non-numeric value throws
     * NumberFormatException before anything runs. If startweek is greater than endweek the loop
     * body never runs and only the final log line is written.
     */
    public void generate(String folder, String vorlage, String name, String lehrjahr, String startweek, String endweek, String year, String username) {
        List<String> allLines = null;
        LogHandler logHandler = new LogHandler();
        int round = 0;
        int startWeek_int = Integer.parseInt(startweek);
        int endWeek_int = Integer.parseInt(endweek);
        int year_int = Integer.parseInt(year);
        int weekNumber = startWeek_int;
        String startString = null;
        String endString = null;
        boolean generateBetrieb = false;
        File targetFolder = new File(folder);
        File notizenFolder = targetFolder.getParentFile();
        File defaultsFile = new File(notizenFolder, "defaults.txt");

        String gerade = "";
        String ungerade = "";
        String hour = "";
        String sec_hour = "";

        String databaseName = "stock_db";
        // Connection settings come from the system properties db.user, db.password and db.url,
        // falling back to the literals shown.
        String user = System.getProperty("db.user", "YOUR_DB_USER");
        String password = System.getProperty("db.password", "YOUR_DB_PASSWORD");
        String dbString = System.getProperty("db.url", "jdbc:mysql://db.example:3306/" + databaseName + "?useSSL=true");

        // A failed lookup is only logged; gerade and ungerade then stay empty, and both hour
        // fields are filled with empty strings.
        try (Connection connection = DriverManager.getConnection(dbString, user, password)) {
            String sql = "SELECT * FROM users WHERE username = ?";

            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setString(1, username);

            // Execute the query
            ResultSet rs = statement.executeQuery();

            // Process the result
            while (rs.next()) {
                gerade = rs.getString("geradeWochen");
                ungerade = rs.getString("ungeradeWochen");
            }
            logHandler.log(gerade + ungerade);
        } catch (SQLException throwables) {
            logHandler.log(throwables.getMessage());
        }

        // Each iteration handles one week independently; a missing note file just leaves that
        // section empty.
        while (weekNumber <= endWeek_int) {
            String betrieb = "";
            String unterweisung = "";
            String schule = "";
            logHandler.log("Started round: " + round);
            logHandler.log("Checkpoint: 1");
            File berichtFile = new File(notizenFolder, "notizen" + File.separator + "kw" + weekNumber + File.separator + "betrieb.txt");
            logHandler.log("Checkpoint: 2");
            if (berichtFile.exists()) {
                generateBetrieb = true;
                try {
                    BufferedReader buffReader = new BufferedReader(new InputStreamReader(new FileInputStream(berichtFile)));
                    // Blank lines are dropped and every kept line gets a trailing newline, so "a",
                    // "", "b" becomes "a\nb\n". The reader uses the platform default charset. A
                    // read error prints a stack trace and keeps whatever text was collected so
                    // far.
                    for (String line = buffReader.readLine(); line != null; line = buffReader.readLine()) {
                        if (!line.isEmpty()) {
                            betrieb = betrieb + line + "\n";
                        }
                    }
                    buffReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                logHandler.log("keine Betrieb Notizen. KW: " + weekNumber);
            }
            File unterweisungFile = new File(notizenFolder, "notizen" + File.separator + "kw" + weekNumber + File.separator + "unterweisung.txt");
            if (unterweisungFile.exists()) {
                generateBetrieb = true;
                try {
                    BufferedReader buffReader = new BufferedReader(new InputStreamReader(new FileInputStream(unterweisungFile)));
                    for (String line = buffReader.readLine(); line != null; line = buffReader.readLine()) {
                        if (!line.isEmpty()) {
                            unterweisung = unterweisung + line + "\n";
                        }
                    }
                    buffReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                logHandler.log("keine Unterweisung Notizen. KW: " + weekNumber);
            }
            File SchuleFile = new File(notizenFolder, "notizen" + File.separator + "kw" + weekNumber + File.separator + "schule.txt");
            if (SchuleFile.exists()) {
                generateBetrieb = true;
                try {
                    BufferedReader buffReader = new BufferedReader(new InputStreamReader(new FileInputStream(SchuleFile)));
                    for (String line = buffReader.readLine(); line != null; line = buffReader.readLine()) {
                        if (!line.isEmpty()) {
                            schule = schule + line + "\n";
                        }
                    }
                    buffReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                logHandler.log("keine Schul Notizen. KW: " + weekNumber);
            }
            logHandler.log("Checkpoint: 3");

            String newfolder = null;
            File tFolder = null;
            try {
                // Markers are replaced before the text reaches the form, so the PDF shows the real
                // letters.
                betrieb=replace(betrieb);
                unterweisung=replace(unterweisung);
                schule=replace(schule);
                LocalDate date = LocalDate.of(year_int, Month.JANUARY, 10); //always lies in the week-based year of the given year
                // For 2024 and week 1, January 10 (a Wednesday in week 2) moves to January 3. The
                // Monday and Sunday adjusters then give 01.01.24 and 07.01.24.
                LocalDate dayInWeek = date.with( IsoFields.WEEK_OF_WEEK_BASED_YEAR, weekNumber );
                LocalDate start = dayInWeek.with( DayOfWeek.MONDAY );
                LocalDate end = dayInWeek.with( DayOfWeek.SUNDAY );
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yy");
                startString = start.format(formatter);
                endString = end.format(formatter);

                // The folder comes from the Monday only, as an uppercase enum name. Week 5 of 2024
                // runs from January 29 to February 4 and lands in JANUARY.
                String month = start.getMonth().name();
                newfolder = folder + "/" + month;
                logHandler.log(newfolder);
                tFolder = new File(newfolder);
            } catch (Exception e){
                logHandler.log(e.getMessage());
            }
            // mkdir creates only the last level, so the target folder itself must already exist.
            if (!tFolder.exists()) {
                tFolder.mkdir();
            }

            logHandler.log("Checkpoint: 4");
            PDDocument document = null;
            try {
                File file = new File(vorlage);
                // The template is reloaded every week, so values set in the previous round never
                // carry over.
                document = PDDocument.load(file);
                listFields(document);
                logHandler.log("Checkpoint: 4.1");

                PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
                logHandler.log("Checkpoint: 4.2");
                // Each field name must match the template exactly. A missing field returns null
                // and the setValue call throws a NullPointerException, which is not caught here
                // and aborts the whole run.
                PDTextField fieldName = (PDTextField) acroForm.getField( "Name desder Auszubildenden" );
                fieldName.setValue(name);
                logHandler.log("Checkpoint: 4.3");
                PDTextField fieldJahr = (PDTextField) acroForm.getField( "Ausbildungsjahr" );
                fieldJahr.setValue(lehrjahr);
                logHandler.log("Checkpoint: 4.4");
                PDTextField fieldStartWeek = (PDTextField) acroForm.getField( "Ausbildungswoche vom" );
                fieldStartWeek.setValue(startString);
                logHandler.log("Checkpoint: 4.5");
                PDTextField fieldEndWeek = (PDTextField) acroForm.getField( "bis zum" );
                fieldEndWeek.setValue(endString);
                logHandler.log("Checkpoint: 4.6");
                PDTextField fieldBetrieblich = (PDTextField) acroForm.getField( "Betriebliche Tätigkeiten" );
                fieldBetrieblich.setValue(betrieb);
                logHandler.log("Checkpoint: 4.7");
                PDTextField fieldUnterweisungen = (PDTextField) acroForm.getField( "Unterweisungen, betrieblicher Unterricht, sonstige Schulungen" );
                fieldUnterweisungen.setValue(unterweisung);
                logHandler.log("Checkpoint: 4.8");
                PDTextField fieldSchule = (PDTextField) acroForm.getField( "Themen des Berufsschulunterrichts" );
                logHandler.log("Checkpoint: 4.9");
                logHandler.log(schule);
                fieldSchule.setValue(schule);
                logHandler.log("Checkpoint: 5");


                // Even week numbers take the gerade value and odd ones the ungerade value. For
                // example, week 6 uses gerade.
                if (weekNumber%2==0){
                    hour = gerade;
                }
                else{
                    hour = ungerade;
                }

                if (hour != null && !hour.isEmpty()){
                   // The second field gets the remainder up to 38: an hour value of "8" gives
                   // "30". A non-numeric value throws NumberFormatException, which the IOException
                   // handler does not catch, so the run stops. When hour is empty, sec_hour keeps
                   // the empty string it was reset to.
                   int sec_hour_int = 38 - Integer.parseInt(hour);
                   sec_hour = Integer.toString(sec_hour_int);
                }
                PDTextField fieldStunden = (PDTextField) acroForm.getField( "Stunden_2" );
                fieldStunden.setValue(hour);
                PDTextField fieldStunden2 = (PDTextField) acroForm.getField( "Stunden" );
                fieldStunden2.setValue(sec_hour);

                logHandler.log("Checkpoint: 6");
                // For year 2024 and week 5 this is Wochenbericht_2024_KW5.pdf. Any existing file
                // of that name is deleted first, so each run replaces the week's report.
                File destinationFile = new File(newfolder + "/Wochenbericht_" + year + "_KW" + weekNumber + ".pdf");
                if (destinationFile.exists()){
                    destinationFile.delete();
                }

                try {
                    // A failed save is only logged, and the merge still runs over whatever files
                    // the month folder already holds.
                    document.save(destinationFile);
                    logHandler.log("Checkpoint: 7");
                } catch (IOException e){
                    logHandler.log(e.getMessage());
                }
                document.close();

                logHandler.log("Checkpoint: 8");
                PDFMergerUtility ut = new PDFMergerUtility();
                File toMerge = new File(newfolder);
                // Single-digit weeks are padded only for sorting, so the files go in by year and
                // week, KW9 before KW10.
                File[] merges = toMerge.listFiles();
                Arrays.sort(merges, Comparator.comparing((File f) -> f.getName().replaceAll("_KW(\\d)\\.pdf$", "_KW0$1.pdf")));

                logHandler.log("Checkpoint: 9");
                // The old merged.pdf is removed and skipped as a source, so the result is never
                // merged into itself.
                File mergerFile = new File(newfolder + "/merged.pdf");
                if (mergerFile.exists()){
                    mergerFile.delete();
                }

                ut.setDestinationFileName(newfolder + "/merged.pdf");
                // Every other entry listed in the month folder becomes a source, including reports
                // written by earlier runs. After the last week of a month, merged.pdf therefore
                // holds all of that month's reports.
                for(int x = 0;x < merges.length; x++) {
                    if (!merges[x].getName().equals("merged.pdf")) {
                        ut.addSource(merges[x]);
                    }
                }
                try {
                    // The merge is redone every round, so merged.pdf always reflects the folder as
                    // it is after the current week's save.
                    ut.mergeDocuments(null);
                } catch (IOException x){
                    logHandler.log(x.getMessage());
                }
                newfolder = folder;
            } catch (IOException e) {
                logHandler.log(e.getMessage());
            } finally {
                // Releases the document when an exception skips the close call above.
                IOUtils.closeQuietly(document);
            }

            logHandler.log("Checkpoint: 10");
            // All per-week state is cleared here, except the folder variables, which are
            // reassigned each round.
            generateBetrieb=false;
            betrieb = "";
            unterweisung = "";
            schule = "";
            logHandler.log("Ended round: " + round + " (KW: " + weekNumber + ")");
            // round only numbers the log messages; weekNumber drives the loop.
            round++;
            weekNumber++;
            hour = "";
            sec_hour = "";
        }
        logHandler.log("Finished! Next week would be: KW" + weekNumber);
    }

    /**
     * Walks the form's field list and reads each field's value and fully qualified name; nothing
     * is returned or stored. A template without a form makes getAcroForm return null here.
     */
    public static void listFields( PDDocument doc )
    {
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        PDAcroForm form = catalog.getAcroForm();

        // Fetch and iterate through all form fields.
        List<PDField> fields = form.getFields();
        for (PDField field : fields) {
            field.getValueAsString();
            field.getFullyQualifiedName();
        }
    }
    /**
     * Each marker may omit its trailing underscore, so "sch_oe_n" and "sch_oen" both become
     * "schön". "Stra_sz_e" becomes "Straße". Matching is case-sensitive, which keeps "_AE_" (Ä)
     * apart from "_ae_" (ä).
     */
    public String replace(String str){ //ergänze Zeichen die fehlen
        str = str.replaceAll("_AE_?","Ä");
        str = str.replaceAll("_ae_?","ä");
        str = str.replaceAll("_OE_?","Ö");
        str = str.replaceAll("_oe_?","ö");
        str = str.replaceAll("_UE_?","Ü");
        str = str.replaceAll("_ue_?","ü");
        str = str.replaceAll("_sz_?","ß");
        return str;
    }
}
