/*
 * Checks TREAccess, which reads indented, semicolon-separated text into tree or graph models and
 * writes and prints them back. The ZOO sample is parsed, written to a temporary file, read back
 * through a URL and printed, each time expected to match ZOO character for character, so field
 * order and indentation round-trip. The second test feeds lines built to probe each field's rule:
 * colour codes, client colours, thumbnails, quantities, data values, child estimates and mixed tab
 * and space indents.
 */
package com.taltarix.hypertree;

import static com.taltarix.hypertree.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.taltarix.htaccess.tre.TREAccess;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading and writing the indented .tre format. */
class TREAccessTest {
    /**
     * Each line is its indent, then fields split by semicolons: text, second text, fill colour
     * code, link colour code, thumbnail name, then data values, the first of which also gives the
     * quantity or the child estimate.
     */
    static final String ZOO = "zoo;Zoo;2;0;;100;7\n"
            + " mammals;M;5;5;;60\n"
            + "  dog;D;5;0;;40;13\n"
            + "  bats;B;5;0;;-12\n"
            + " birds;Bi;3;3\n";

    @TempDir
    Path dir;

    /** Tells whether this process still holds the file open. */
    private static boolean isOpen(File file) throws IOException {
        // Relies on the Linux /proc file system, comparing each descriptor's link target with the
        // file's path; a descriptor closed while the listing runs throws and is skipped.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    if (Files.readSymbolicLink(descriptor).equals(file.toPath())) {
                        return true;
                    }
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return false;
    }

    @Test
    void filesAreReadFromAUrlAStringOrAReaderAndWrittenBackTheSame() throws Exception {
        TREAccess access = new TREAccess();
        // With null as the second argument the text gives a model of its own, whose root is the
        // first line.
        StdTreeDataModel model = access.loadTreData(ZOO, null);
        StdTreeDataNode root = (StdTreeDataNode) model.getRoot();
        assertEquals("zoo", root.getText());
        assertEquals(2, root.getChildCount());
        File file = dir.resolve("zoo.tre").toFile();
        // Writing the parsed root must reproduce ZOO exactly and must leave no descriptor open on
        // the file.
        access.writeFile(file, root);
        assertEquals(ZOO, Files.readString(file.toPath()));
        assertFalse(isOpen(file), "the written file is closed");

        TreeDataModel fromUrl = access.readFileURL(file.toURI().toURL(), null);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Printing from level 0 gives the same text as the written file.
        access.printDataNode((StdTreeDataNode) fromUrl.getRoot(), 0, new PrintStream(printed, true));
        assertEquals(ZOO, printed.toString());
        StdTreeDataModel fromReader = access.loadTreData(new BufferedReader(new StringReader(ZOO)), null);
        assertEquals(2, fromReader.getChildCount(fromReader.getRoot()));
        // Constructed with a StdGraphDataNode, the access object loads into a StdGraphDataModel
        // instead of a tree model.
        assertTrue(new TREAccess(new StdGraphDataNode(null, null, null, null)).loadTreData(ZOO, null)
                instanceof StdGraphDataModel);

        HTPanel2 panel = show(onEdt(HTPanel2::new));
        try {
            HyperbolicTree tree = panel.getHyperbolicTree();
            // With the panel's tree set and the shown model's root passed in, readFileURL fills
            // that model and returns it; once the structure change is announced on the event
            // thread the tree counts ZOO's five nodes.
            access.setHt(tree);
            StdTreeDataModel shown = (StdTreeDataModel) tree.getTree();
            assertSame(shown, access.readFileURL(file.toURI().toURL(), shown.getRoot()));
            run(() -> shown.nodeStructureChanged(root(tree)));
            assertEquals("zoo", root(tree).getText());
            assertEquals(5, tree.getTotalNodes());
        } finally {
            close(panel);
        }
    }

    @Test
    void fieldsColoursDataAndIndentationAreParsedByTheirRules() throws Exception {
        Color orange = new Color(255, 128, 0);
        // The client colour array extends the colour codes; the checks below show code 9 maps to
        // its first entry.
        TREAccess access = new TREAccess(null, new Color[] {orange});
        StdTreeDataNode root = (StdTreeDataNode) access.loadTreData("r\n"
                + " a;A2;9;99;pic.png;250;x;7\n"
                + "\tb;;abc;-1;;-4\n"
                + "\t\tb1;;0;5\n"
                + " c;;;;;10;;5\n", null).getRoot();
        assertEquals("r", root.getText());
        assertEquals("", root.getText2());
        assertEquals(0, root.getDataLength());
        // " a", "\tb" and " c" are each one level deep and "\t\tb1" two, so the root has three
        // children.
        assertEquals(3, root.getChildCount(), "one tab or one space is one level");

        StdTreeDataNode a = (StdTreeDataNode) root.getChildAt(0);
        assertEquals("A2", a.getText2());
        assertSame(orange, a.getFillColor(), "code 9 is the first client colour");
        // 99 is past the colour codes; an out-of-range code and the word "abc" both leave the
        // colour null.
        assertNull(a.getLinkColor(), "out of range");
        assertEquals("pic.png", a.getThumbnailName());
        // By these cases the quantity is the first data value over 100, kept within 0 and 1: 250
        // gives 1, 10 gives 0.1 and -4 gives 0.
        assertEquals(1.0f, a.getQuantityValue(), "quantity capped at 1");
        assertNull(a.getDataString(1), "a word is no number");
        assertEquals(7, a.getDataValue(2));

        StdTreeDataNode b = (StdTreeDataNode) root.getChildAt(1);
        assertNull(b.getFillColor());
        assertNull(b.getLinkColor());
        assertEquals(-4, b.getDataValue(0));
        assertEquals(0.0f, b.getQuantityValue());
        StdTreeDataNode b1 = (StdTreeDataNode) b.getChildAt(0);
        // Codes 0 and 5 give the Color constants black and blue.
        assertSame(Color.black, b1.getFillColor());
        assertSame(Color.blue, b1.getLinkColor());

        StdTreeDataNode c = (StdTreeDataNode) root.getChildAt(2);
        assertEquals(0.1f, c.getQuantityValue(), 1e-6);
        assertNull(c.getDataString(1), "an empty field stores nothing");
        assertEquals(5, c.getDataValue(2));

        StdTreeDataNode leaf = (StdTreeDataNode) access.loadTreData("leaf;;;;;-3", null).getRoot();
        // A negative first value gives its magnitude as the child estimate, so -3 gives 3.
        assertEquals(3, leaf.getChildCountEst(), "a negative first value is the child estimate");
        access.setDataInStringFormat(true);
        // With string format on, the second data value keeps its words, while -2 still sets both
        // data value 0 and the estimate of 2.
        StdTreeDataNode words = (StdTreeDataNode) access.loadTreData("w;;;;;-2;some words", null).getRoot();
        assertEquals("some words", words.getDataString(1));
        assertEquals(-2, words.getDataValue(0));
        assertEquals(2, words.getChildCountEst());
    }
}
