/*
 * Checks how a shown panel reports loading a dataset through property change messages, and what an
 * unlicensed tree refuses. showWithDataset attaches a message collector, sets a TREAccess and a
 * dataset URL, shows and closes the panel, and returns the messages, checking the model object and
 * enabled state on the way. The licence test feeds malformed and made-up keys to addLicense, then
 * probes the node cap and setTree.
 */
package com.taltarix.hypertree;

import static com.taltarix.hypertree.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.taltarix.htaccess.tre.TREAccess;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Datasets loaded by the panels, and the licence that guards them. */
class DatasetAndLicenceTest {
    /**
     * JUnit gives each test a fresh temporary directory; missing.tre and zoo.tre are resolved in
     * it.
     */
    @TempDir
    Path dir;

    /** Shows a panel whose dataset is url and returns the messages it gave. */
    private static List<String> showWithDataset(Component panel, String url) {
        // Synchronized because the listener adds messages on whichever thread fires them, while
        // the test reads them afterwards.
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        panel.addPropertyChangeListener(e -> messages.add((String) e.getNewValue()));
        HyperbolicTree tree;
        if (panel instanceof HTPanel) {
            ((HTPanel) panel).setHTAccess(new TREAccess());
            ((HTPanel) panel).setDataset(url);
            tree = ((HTPanel) panel).getHyperbolicTree();
        } else {
            ((HTPanel2) panel).setHTAccess(new TREAccess());
            ((HTPanel2) panel).setDataset(url);
            tree = ((HTPanel2) panel).getHyperbolicTree();
        }
        TreeDataModel before = tree.getTree();
        show(panel);
        close(panel);
        // Loading, or failing to load, must not replace the model object.
        assertSame(before, tree.getTree(), "the tree is kept");
        assertTrue(panel.isEnabled());
        return messages;
    }

    @Test
    void datasetsLoadWhenShownAndFailuresAreReportedAsMessages() throws Exception {
        List<String> bad = showWithDataset(onEdt(HTPanel2::new), "no such url");
        // Message 1 is the exception text for the unparsable URL and message 2 the generic failure
        // notice; message 0 is not checked.
        assertTrue(bad.get(1).startsWith("java.net.MalformedURLException") && bad.get(1).endsWith(": no such url"), bad.toString());
        assertEquals("Could not start the Hyperbolic Tree.", bad.get(2));

        String missing = dir.resolve("missing.tre").toUri().toString();
        List<String> unreadable = showWithDataset(onEdt(HTPanel2::new), missing);
        // A well-formed file URL to a file never written gives a read error naming the URL and the
        // file's path.
        assertTrue(unreadable.get(2).startsWith(missing + ": problem reading dataset file.  java.io.FileNotFoundException: "
                + new File(dir.toFile(), "missing.tre")), unreadable.toString());

        Path zoo = Files.writeString(dir.resolve("zoo.tre"), TREAccessTest.ZOO);
        List<String> loaded = showWithDataset(onEdt(HTPanel::new), zoo.toUri().toString());
        // With a TREAccess the file is read and installing starts; the assertion message records
        // that the unlicensed tree then refuses it.
        assertEquals(List.of("Loading tree data set...", "Installing tree data set..."), loaded.subList(1, 3),
                "read, then refused by the unlicensed tree");

        // Without setHTAccess, a dataset alone loads nothing on either panel kind, and the panel
        // stays enabled.
        for (Component panel : List.of(onEdt(HTPanel::new), onEdt(HTPanel2::new))) {
            if (panel instanceof HTPanel) {
                ((HTPanel) panel).setDataset(zoo.toUri().toString());
            } else {
                ((HTPanel2) panel).setDataset(zoo.toUri().toString());
            }
            show(panel);
            close(panel);
            assertTrue(panel.isEnabled(), "no access set: nothing is loaded");
        }
    }

    @Test
    void withoutAValidLicenceKeysAreRefusedAndTheTreeIsLimited() {
        HTPanel2 panel = onEdt(HTPanel2::new);
        HyperbolicTree tree = panel.getHyperbolicTree();
        try {
            HTLicenseException missing = assertThrows(HTLicenseException.class, () -> tree.addLicense(null, null));
            assertEquals("Missing or malformed license information.", missing.getMessage());
            HTLicenseException parts = assertThrows(HTLicenseException.class,
                    () -> tree.addLicense(new String[] {"Somebody", "1000", "KEY"}, null));
            // Too few fields fail the same way as a null array.
            assertEquals("Missing or malformed license information.", parts.getMessage());
            HTLicenseException madeUp = assertThrows(HTLicenseException.class,
                    () -> tree.addLicense(new String[] {"Somebody", "1000", "ABCDEFGHIJKLMNOPQ", "12/31/2099", "localhost"}, null));
            // Five fields pass the format check, and the made-up key is then rejected on the
            // licensee name.
            assertEquals("Invalid license: licensee name is invalid.", madeUp.getMessage());
            assertFalse(tree.isLicensed());

            for (int i = 0; i < 25; i++) {
                add(tree, root(tree), "n" + i);
            }
            // Unlicensed, the tree stops at 20 nodes: the root plus 19 of the 25 inserts.
            assertEquals(20, tree.getTotalNodes());
            assertEquals(20.0, tree.getMaxNodes());

            StdTreeDataModel populated = new StdTreeDataModel();
            populated.insertChildAt(populated.getRoot(), new StdTreeDataNode("child", null, null, null), 0);
            TreeDataModel shown = tree.getTree();
            run(() -> tree.setTree(populated));
            // This unlicensed tree does not take a model that already has children, while an empty
            // one is taken.
            assertSame(shown, tree.getTree(), "a populated model is ignored");
            StdTreeDataModel empty = new StdTreeDataModel();
            run(() -> tree.setTree(empty));
            assertSame(empty, tree.getTree());
        } finally {
            close(panel);
        }
    }
}
