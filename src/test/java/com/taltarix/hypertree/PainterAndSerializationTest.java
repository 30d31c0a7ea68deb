/*
 * Checks the standard painters and panel serialization through the Fixture helpers, which show
 * panels, add nodes, repaint and take snapshots. Most assertions count the pixels of one colour in
 * a snapshot, or hit-test points taken from the node boxes of the last paint. Each test that shows
 * a panel closes it in a finally block, so a failed assertion leaves no window open. The
 * serialization test writes each panel through an object stream, reads it back and then exercises
 * only the copies.
 */
package com.taltarix.hypertree;

import static com.taltarix.hypertree.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** What the two painters draw, and panels that come back from an object stream. */
class PainterAndSerializationTest {

    @Test
    void stylesColoursCaptionAndTextModesChangeWhatIsDrawnAndHitTestsFollowIt() {
        HTPanel2 panel = show(onEdt(HTPanel2::new));
        try {
            HyperbolicTree tree = panel.getHyperbolicTree();
            StdPainter painter = (StdPainter) tree.getPainter();
            StdTreeDataNode a = add(tree, root(tree), "a long label");
            add(tree, a, "a1");
            repaintUntilVisible(panel, tree, a);
            Rectangle box = box(tree, a);
            // The point four pixels inside the lower right corner of a's box; under the default
            // style set the hit test must report it as the plus/minus box.
            Point minus = new Point(box.x + box.width - 4, box.y + box.height - 4);
            // hitTestNode fills these flags for the point; the test reads index 2 as a hit on the
            // plus/minus box and index 0 as a hit that still lands on the node.
            boolean[] where = new boolean[4];
            tree.hitTestNode(null, minus.x, minus.y, where);
            assertTrue(where[2], "plus/minus box of the default style set");

            painter.setStyle(StdPainter.STYLE_TEXT_ONLY);
            painter.setFillColor(Color.orange);
            painter.setCaption("Zoo");
            // One snapshot after all three setters, so the orange fill, the missing plus/minus box
            // and the caption all come from the same paint that the hit test below relies on.
            BufferedImage image = snapshot(panel);
            tree.hitTestNode(null, minus.x, minus.y, where);
            assertTrue(where[0] && !where[2], "no plus/minus box");
            // The top-left pixel of the box from before the style change must carry the new fill,
            // so those coordinates still fall on the node.
            assertEquals(Color.orange.getRGB(), image.getRGB(box.x, box.y));
            // A 40 by 22 region at (15, 10) near the panel's corner; more than ten black pixels
            // there count as the caption text.
            BufferedImage caption = image.getSubimage(15, 10, 40, 22);
            assertTrue(count(caption, Color.black) > 10, "caption drawn");

            painter.setLeftMargin(30);
            painter.setTopMargin(40);
            // Re-applying the current bounds on the event thread comes before the snapshot, so the
            // new margins are in force at the next paint.
            run(() -> panel.setBounds(panel.getBounds()));
            snapshot(panel);
            Rectangle shifted = box(tree, a);
            // The box read after the margin paint, offset by the 30-pixel left and 40-pixel top
            // margins, must still be orange, so box coordinates here exclude the margins.
            assertEquals(Color.orange.getRGB(), snapshot(panel).getRGB(shifted.x + 30, shifted.y + 40), "tree drawn inside the margins");

            a.setQuantityValue(1f);
            painter.setQuantityColor(Color.cyan);
            painter.setStyle(StdPainter.STYLE_INDEX_QUANTITY, true);
            painter.setQuantityStyle(StdPainter.THERMOMETER);
            // Both quantity styles are counted with a's quantity at 1; the thermometer needs more
            // than 50 cyan pixels and the wafer more than five times that.
            int bar = count(snapshot(panel), Color.cyan);
            painter.setQuantityStyle(StdPainter.WAFER);
            int wafer = count(snapshot(panel), Color.cyan);
            assertTrue(bar > 50 && wafer > 5 * bar, bar + " then " + wafer);
            // Quantities are switched off again so their drawing plays no part in the spotlight
            // count.
            painter.setStyle(StdPainter.STYLE_INDEX_QUANTITY, false);

            // The red baseline comes from the first snapshot; the spotlight on a must add more
            // than 50 red pixels to it.
            int red = count(image, Color.red);
            painter.setStyle(StdPainter.STYLE_INDEX_SPOTLIGHTS, true);
            painter.addSpotListNode(a);
            assertTrue(count(snapshot(panel), Color.red) > red + 50, "spotlight marker");

            painter.setTextSizeMode(StdPainter.UP_TO_MAX_CHARS);
            painter.setMaxChars(2);
            snapshot(panel);
            // Compared with the box from the first paint: cutting "a long label" to two characters
            // must narrow the box by more than 20 pixels.
            assertTrue(box(tree, a).width < box.width - 20, "text cut to two characters");

            Point before = position(tree, a);
            run(() -> tree.moveNodeToPoint(a, 200, 160));
            // Hit testing answers from positions of the last paint, so right after the move the
            // old point still finds a, and the new point finds it only after a snapshot has
            // repainted.
            assertSame(a, tree.hitTest(before.x, before.y), "answers from the last paint");
            snapshot(panel);
            assertSame(a, tree.hitTest(200, 160));
            assertNotSame(a, tree.hitTest(before.x, before.y));
            assertThrows(IllegalArgumentException.class, () -> painter.setStyle(new boolean[11]));
        } finally {
            close(panel);
        }
    }

    @Test
    void stdPainter2DrawsSolidOrDottedLinksOfAnyThicknessAndEachLinksOwnStyle() {
        HTPanel2 panel = onEdt(HTPanel2::new);
        // StdPainter2 is built on the panel and installed before the panel is shown, so every
        // paint in this test goes through it.
        StdPainter2 painter = new StdPainter2(panel);
        HyperbolicTree tree = panel.getHyperbolicTree();
        tree.setPainter(painter);
        show(panel);
        try {
            add(tree, root(tree), "a");
            StdTreeDataNode b = add(tree, root(tree), "b");
            add(tree, root(tree), "c");
            int thin = count(snapshot(panel), Color.black);
            painter.setLinkThickness(4);
            int thick = count(snapshot(panel), Color.black);
            // A thickness of 4 must more than double the black pixels of the default links to the
            // three children.
            assertTrue(thick > 2 * thin, thin + " then " + thick);
            painter.setLinkStyle(StdPainter2.DOTTED);
            // Dotted links must lose more than a quarter of the black pixels of the thick solid
            // ones.
            assertTrue(count(snapshot(panel), Color.black) < thick * 3 / 4, "dotted");

            // Green makes b's link countable apart from the others; its own solid style and
            // thickness of 12 must more than double its green pixels, while the painter stays
            // dotted at 4.
            b.setLinkColor(Color.green);
            int green = count(snapshot(panel), Color.green);
            b.setLinkStyle(LinkData.LINK_STYLE_SOLID);
            b.setLinkThickness(12);
            assertTrue(count(snapshot(panel), Color.green) > 2 * green, "the link's own style and thickness");
            // Both 21 and 0 are rejected, and the rejected calls leave the thickness at 4.
            assertThrows(IllegalArgumentException.class, () -> painter.setLinkThickness(21));
            assertThrows(IllegalArgumentException.class, () -> painter.setLinkThickness(0));
            assertEquals(4, painter.getLinkThickness());
        } finally {
            close(panel);
        }
    }

    @Test
    void linkShapesChooseArcsOrLinesByTheSpanOfTheLink() {
        // shouldDrawArcs is asked about link spans without any panel: by default a span of (30,
        // -40) is curved and (4, 6) is a line.
        StdPainter painter = new StdPainter(null);
        assertTrue(painter.shouldDrawArcs(30, -40));
        assertFalse(painter.shouldDrawArcs(4, 6), "short links are lines");
        // compact is set directly; the messages tie it to motion, where the default shape draws
        // lines.
        painter.compact = true;
        assertFalse(painter.shouldDrawArcs(30, -40), "lines in motion");
        // With ALWAYS_CURVES and compact still set, (30, -40) stays a line while (80, 40) curves,
        // the span the message puts past 100 pixels.
        painter.setLinkShape(StdPainter.ALWAYS_CURVES);
        assertFalse(painter.shouldDrawArcs(30, -40));
        assertTrue(painter.shouldDrawArcs(80, 40), "curves in motion past 100 pixels");
        // ALWAYS_LINES gives a line for (80, 40) even with compact cleared.
        painter.setLinkShape(StdPainter.ALWAYS_LINES);
        painter.compact = false;
        assertFalse(painter.shouldDrawArcs(80, 40));
    }

    /**
     * Round-trips an object through Java serialization in memory; reading the bytes back builds a
     * new object graph, so the caller works on objects apart from the original.
     */
    private static Object copy(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /** Shows the copy, fills its tree and hovers a node. */
    private static void assertWorks(Component copy, HyperbolicTree tree) {
        // Synchronized because the listener may be called off the test thread; only the last
        // message after hovering is checked, and it must be the node's text.
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        copy.addPropertyChangeListener(e -> messages.add((String) e.getNewValue()));
        show(copy);
        try {
            // The stretch factor and layout style set before writing must come back in the copy.
            assertEquals(2.5, tree.getStretchFactor());
            assertEquals(HyperbolicTree.RIGHT, tree.getLayoutStyle());
            StdTreeDataNode a = add(tree, root(tree), "a");
            repaintUntilVisible(copy, tree, a);
            move(copy, position(tree, a));
            assertEquals("a", messages.get(messages.size() - 1));
        } finally {
            close(copy);
        }
    }

    @Test
    void panelsReadBackFromAnObjectStreamWorkWithTheirStretchAndLayout() throws Exception {
        HTPanel awt = onEdt(HTPanel::new);
        HTPanel2 swing = onEdt(HTPanel2::new);
        // Both the AWT and the Swing panel get the same non-default stretch and layout, so the
        // copies can be checked for them.
        for (HyperbolicTree tree : List.of(awt.getHyperbolicTree(), swing.getHyperbolicTree())) {
            tree.setStretchFactor(2.5);
            tree.setLayoutStyle(HyperbolicTree.RIGHT);
        }
        HTPanel awtCopy = (HTPanel) copy(awt);
        HTPanel2 swingCopy = (HTPanel2) copy(swing);
        // The originals are closed before the copies are shown, so the copies must work on their
        // own.
        close(awt);
        close(swing);
        assertWorks(awtCopy, awtCopy.getHyperbolicTree());
        assertWorks(swingCopy, swingCopy.getHyperbolicTree());
    }
}
