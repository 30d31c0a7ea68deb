/*
 * Helpers that run panel calls on the AWT event thread, put panels in real windows, wait for
 * conditions and send synthetic mouse events with an increasing clock. onEdt is the base that run,
 * show, close, snapshot and most queries go through, so tests on the main thread do not touch
 * components directly. show comes before pixel or position checks because its first paint sizes
 * the tree, and close stops the panel before disposing its window.
 */
package com.taltarix.hypertree;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

/** Shows panels in real windows and drives them as a user would. */
final class Fixture {
    /** Event times start well after any panel's creation, so single clicks are never doubles. */
    private static long clock = System.currentTimeMillis() + 60_000;

    private Fixture() {
    }

    /**
     * Runs task with invokeAndWait and returns its result; runtime exceptions and errors from the
     * task are rethrown unchanged, so failed assertions and expected exceptions keep their type,
     * and checked ones are wrapped in AssertionError.
     */
    static <T> T onEdt(Callable<T> task) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        try {
            EventQueue.invokeAndWait(() -> {
                try {
                    result.set(task.call());
                } catch (Throwable t) {
                    error.set(t);
                }
            });
        } catch (Exception e) {
            // Only failures of invokeAndWait itself, such as interruption, reach here, because the
            // task's own throwables are caught inside.
            throw new AssertionError(e);
        }
        if (error.get() instanceof RuntimeException) {
            throw (RuntimeException) error.get();
        }
        if (error.get() instanceof Error) {
            throw (Error) error.get();
        }
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return result.get();
    }

    static void run(Runnable task) {
        onEdt(() -> {
            task.run();
            return null;
        });
    }

    /** Puts the panel in a 640x480 window, a JFrame for Swing panels and a Frame otherwise. */
    static <P extends Component> P show(P panel) {
        run(() -> {
            Frame frame = panel instanceof HTPanel2 ? new JFrame() : new Frame();
            frame.add(panel);
            frame.setSize(640, 480);
            frame.setVisible(true);
        });
        waitFor(panel::isShowing, "panel shown");
        // The first paint at the window's size sizes the tree and its painter.
        snapshot(panel);
        return panel;
    }

    static void close(Component panel) {
        run(() -> {
            if (panel instanceof HTPanel) {
                ((HTPanel) panel).stop();
            } else if (panel instanceof HTPanel2) {
                ((HTPanel2) panel).stop();
            }
            // A panel that was never shown has no window, hence the null check.
            Window window = javax.swing.SwingUtilities.getWindowAncestor(panel);
            if (window != null) {
                window.dispose();
            }
        });
    }

    /**
     * Polls the condition on the event thread every 20 ms and fails after about 10 seconds.
     */
    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10_000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static StdTreeDataNode add(HyperbolicTree tree, StdTreeDataNode parent, String text) {
        // Each node gets text as its first string and text + "-2" as its second; the insert goes
        // through the model, at the end of parent's children, so the tree hears of it.
        StdTreeDataNode node = new StdTreeDataNode(text, text + "-2", null, null, true);
        return onEdt(() -> {
            tree.getTree().insertChildAt(parent, node, parent.getChildCount());
            return node;
        });
    }

    static StdTreeDataNode root(HyperbolicTree tree) {
        return (StdTreeDataNode) tree.getTree().getRoot();
    }

    /** Repaints the whole panel into an image, as the window system would, and returns the image. */
    static BufferedImage snapshot(Component panel) {
        return onEdt(() -> {
            if (panel instanceof HTPanel) {
                ((HTPanel) panel).repaintAll();
            } else {
                ((HTPanel2) panel).repaintAll();
            }
            // The panel needs nonzero width and height, since BufferedImage refuses zero sizes.
            BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
            panel.paint(image.getGraphics());
            return image;
        });
    }

    /** Repaints the whole tree and waits until the painter has drawn link's node. */
    static void repaintUntilVisible(Component panel, HyperbolicTree tree, Link link) {
        snapshot(panel);
        waitFor(() -> tree.isVisible(link), "node drawn");
    }

    static Point position(HyperbolicTree tree, Link link) {
        return onEdt(() -> {
            Point p = new Point();
            tree.getNodePosition(link, p);
            return p;
        });
    }

    static Rectangle box(HyperbolicTree tree, Link link) {
        // The rectangle is the one cached by the last paint, so it is current only after a
        // snapshot or repaint.
        return onEdt(() -> tree.getPainter().getCachedNodeTextRectangle(link));
    }

    static Point centre(HyperbolicTree tree) {
        // Half the painter's size, truncated: a painter 601 px wide gives x = 300.
        return onEdt(() -> new Point((int) (tree.getPainter().getWidth() / 2), (int) (tree.getPainter().getHeight() / 2)));
    }

    static void assertNear(Point expected, Point actual, int tolerance) {
        // Each axis is checked separately, so (11, 9) is near (10, 10) with tolerance 1.
        assertTrue(Math.abs(expected.x - actual.x) <= tolerance && Math.abs(expected.y - actual.y) <= tolerance,
                "expected " + expected + " but was " + actual);
    }

    static void mouse(Component panel, int id, int x, int y, int modifiers, boolean popupTrigger) {
        // Each event gets a later time than the one before, with click count 1 and button 1.
        long when = ++clock;
        run(() -> panel.dispatchEvent(new MouseEvent(panel, id, when, modifiers, x, y, 1, popupTrigger, MouseEvent.BUTTON1)));
    }

    static void move(Component panel, Point p) {
        mouse(panel, MouseEvent.MOUSE_MOVED, p.x, p.y, 0, false);
    }

    /** A press and a release at p, a second apart from the last click. */
    static void click(Component panel, Point p, int modifiers) {
        // Jumping the clock by 1000 ms keeps this press from pairing with an earlier click into a
        // double click.
        clock += 1000;
        mouse(panel, MouseEvent.MOUSE_PRESSED, p.x, p.y, modifiers, false);
        mouse(panel, MouseEvent.MOUSE_RELEASED, p.x, p.y, modifiers, false);
    }

    static int count(BufferedImage image, Color color) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // Compares whole ARGB values; TYPE_INT_RGB pixels read back as opaque, so they
                // match a Color with full alpha.
                if (image.getRGB(x, y) == color.getRGB()) {
                    n++;
                }
            }
        }
        return n;
    }
}
