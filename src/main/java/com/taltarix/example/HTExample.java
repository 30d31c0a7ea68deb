package com.taltarix.example;

import com.taltarix.htaccess.tre.TREAccess;
import com.taltarix.hypertree.HTPanel;
import com.taltarix.hypertree.HTPanel2;
import com.taltarix.hypertree.HyperbolicTree;
import com.taltarix.hypertree.StdPainter;
import com.taltarix.hypertree.StdTreeDataModel;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.tree.TreeNode;

/**
 * Shows a .tre file in a hyperbolic tree panel: an HTPanel2 in a JFrame, or an HTPanel in a
 * Frame when the second argument is "awt". Messages and executed nodes are printed.
 */
public class HTExample {

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: HTExample FILE.tre [awt]");
            System.exit(2);
        }
        File file = new File(args[0]);
        boolean awt = args.length > 1 && args[1].equals("awt");
        EventQueue.invokeLater(() -> show(file, awt));
    }

    private static void show(File file, boolean awt) {
        PropertyChangeListener printer = event -> System.out.println(event.getNewValue());
        Component panel;
        HyperbolicTree tree;
        Frame frame;
        if (awt) {
            HTPanel htPanel = new HTPanel() {
                public void executeNode(Object node) {
                    System.out.println("execute: " + node);
                }
            };
            tree = htPanel.getHyperbolicTree();
            panel = htPanel;
            frame = new Frame(file.getName());
        } else {
            HTPanel2 htPanel = new HTPanel2() {
                public void executeNode(Object node) {
                    System.out.println("execute: " + node);
                }
            };
            tree = htPanel.getHyperbolicTree();
            panel = htPanel;
            frame = new JFrame(file.getName());
        }
        panel.addPropertyChangeListener(printer);
        // Shows the cue on nodes whose child estimate exceeds their loaded children.
        ((StdPainter) tree.getPainter()).setStyle(StdPainter.STYLE_INDEX_SURROGATE_CUE, true);
        frame.add(panel);
        frame.setSize(640, 480);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                System.exit(0);
            }
        });
        // Showing the panel runs its licence check; the file is read after it.
        frame.setVisible(true);

        StdTreeDataModel model = (StdTreeDataModel) tree.getTree();
        TREAccess access = new TREAccess();
        access.setHt(tree);
        try {
            URL fileUrl = file.toURI().toURL();
            access.readFileURL(fileUrl, model.getRoot());
        } catch (IOException e) {
            System.out.println(file + ": " + e);
            System.exit(1);
        }
        model.nodeStructureChanged((TreeNode) model.getRoot());
        panel.repaint();
    }
}
