/*
 * Runs the count-scheme import scenario through HostRunner and checks that its printed output
 * reports two saved bills, PDFA-001 and PDFA-002.
 */
package kd.scmc.im.opplugin.importop.count;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class InvCountSchemeImportOpTest {

    @Test
    void savesEveryRow() throws Exception {
        String out = HostRunner.run("examples/invcountscheme-import.json");
        assertTrue(out.contains("save: saved 2"), out);
        assertTrue(out.contains("\"billno\":\"PDFA-001\"") && out.contains("\"billno\":\"PDFA-002\""), out);
    }
}
