/*
 * Checks that Creater.replace turns underscore umlaut and sharp-s codes into letters, with or
 * without the closing underscore, in lower and upper case.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CreaterTest {
    @Test
    void replaceTurnsUmlautCodesWithOrWithoutClosingUnderscoreIntoLetters() {
        Creater creater = new Creater();
        assertEquals("Müller Müller für Straße Straße", creater.replace("M_ue_ller M_ueller f_uer Stra_sz_e Stra_sze"));
        assertEquals("Ärger Ärger Öl Öl Übung Übung", creater.replace("_AE_rger _AErger _OE_l _OEl _UE_bung _UEbung"));
        assertEquals("Bär Bär schön schön", creater.replace("B_ae_r B_aer sch_oe_n sch_oen"));
        // Text with no code comes back unchanged, even with a stray underscore before the line
        // break.
        assertEquals("Lager sortiert_\n", creater.replace("Lager sortiert_\n"));
    }
}
