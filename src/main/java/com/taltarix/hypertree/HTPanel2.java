/*
 * A Swing panel that draws a HyperbolicTree and turns mouse input into dragging, stretching,
 * selection, expansion, popups, double-click execution and in-place label editing. The constructor
 * and readObject both end in initialize, which sizes the frame from the painter and starts an
 * AnimationThread. addNotify and paintContent build an offscreen image and set up the painter for
 * treeBounds, the tree area inside the painter margins. mousePressed records the press point,
 * clickCount and the stretch starting values, and mouseDragged and mouseReleased read them back.
 * mouseMoved sets hoverNode and hitFlags, which the release and selection logic act on.
 * paintComponent advances one animation frame per paint and keeps asking for repaints until no
 * frames remain.
 */
package com.taltarix.hypertree;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolTip;

public class HTPanel2 extends JPanel implements Serializable, MouseMotionListener, MouseListener, SPClient, HTClient {

   /**
    * In this mode a plain click selects the node under the pointer and a shift-click starts an
    * animated transition to it.
    */
   public static final int WINDOWS_MODE = 1;

   /**
    * The default mode: a shift-click selects, and a plain click animates the clicked point toward
    * the centre.
    */
   public static final int VIZCONTROL_MODE = 0;

   /**
    * Static package-level accessors for the label-edit state, which is held in private fields.
    */
   static void setEditLink(HTPanel2 panel, Link link) {
      panel.editLink = link;
   }

   static Link getEditLink(HTPanel2 panel) {
      return panel.editLink;
   }

   static void setEditField(HTPanel2 panel, JTextField field) {
      panel.editField = field;
   }

   static JTextField getEditField(HTPanel2 panel) {
      return panel.editField;
   }

   /**
    * The tree is transient, so only its stretch factor and layout style are saved after the
    * default fields; readObject reads them back in the same order.
    */
   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      out.writeDouble(tree.getStretchFactor());
      out.writeInt(tree.getLayoutStyle());
   }

   /**
    * Example: a 400x300 component with every margin 10 gives treeBounds (10, 10, 380, 280).
    */
   private void setMarginsFromPainter(StdPainter painter) {
      treeBounds.x = painter.getLeftMargin();
      treeBounds.y = painter.getTopMargin();
      treeBounds.width = componentWidth - treeBounds.x - painter.getRightMargin();
      treeBounds.height = componentHeight - treeBounds.y - painter.getBottomMargin();
   }

   /**
    * The field is cleared so that a later start creates a fresh thread.
    */
   public void stop() {
      if (animator == null) {
         return;
      }
      animator.terminate();
      animator = null;
   }

   /**
    * If aNode is null, the node is hit-tested at the given panel coordinates, shifted into tree
    * coordinates. Returns null when the node is not visible. Otherwise the returned field is laid
    * over the node's cached text rectangle, moved back into panel coordinates.
    */
   public JTextField startLabelEdit(Link aNode, int atX, int atY) {
      Painter painter = tree.getPainter();

      if (aNode == null) {
         aNode = painter.hitTest(atX - treeBounds.x, atY - treeBounds.y);
      }
      if (!painter.isVisible(aNode)) {
         return null;
      }
      String text = tree.getTree().getNodeData(aNode.getLinkChild()).getText();

      if (text == null) {
         text = "";
      }
      editField = new JTextField(text);
      editField.setFont(getFont());
      editField.setEditable(true);
      editField.setBackground(getBackground());
      add(editField);
      // The caret goes to the end and then the whole text is selected, so typing replaces the old
      // label.
      editField.setCaretPosition(text.length());
      editField.setSelectionStart(0);
      editField.setSelectionEnd(text.length());
      editField.grabFocus();

      Rectangle nodeRect = painter.getCachedNodeTextRectangle(aNode);

      editField.reshape(nodeRect.x + treeBounds.x, nodeRect.y + treeBounds.y, nodeRect.width, nodeRect.height);
      editLink = aNode;
      // Action and Escape-key listeners are attached, and each is handed this panel.
      editField.addActionListener(new LabelEditListener(this));
      editField.addKeyListener(new EscapeKeyListener(this));
      return editField;
   }

   /**
    * Does nothing while an animator already exists.
    */
   public void start() {
      if (animator != null) {
         return;
      }
      animator = new AnimationThread(tree, this);
      animator.setPriority(Thread.MAX_PRIORITY);
      animator.start();
   }

   public void setUIMode(int mode) {
      uiMode = mode;
   }

   /**
    * In Swing a non-null tooltip text registers the component with the tooltip manager, so
    * getToolTipText(MouseEvent) is asked for each node; null unregisters it.
    */
   public void setToolTips(boolean enable) {
      toolTipsEnabled = enable;
      setToolTipText(enable ? "" : null);
   }

   public void setStretchColor(Color color) {
      stretchColor = color;
   }

   public void setStretchAllowed(boolean allowed) {
      stretchAllowed = allowed;
   }

   public void setPopupOnlyOnNodes(boolean only) {
      popupOnlyOnNodes = only;
   }

   /**
    * aPopupMenu must not be null, since setInvoker is called on it straight away.
    */
   public void setPopup(JPopupMenu aPopupMenu) {
      popupMenu = aPopupMenu;
      popupMenu.setInvoker(this);
   }

   public void setMinStretch(double minStretch) {
      this.minStretch = minStretch;
   }

   public void setMessage(String message) {
      // The event is fired with the old value before the field is replaced, and
      // PropertyChangeSupport skips the event when the old and new values are equal.
      changeSupport.firePropertyChange("message", this.message, message);
      this.message = message;
   }

   public void setMaxStretch(double maxStretch) {
      this.maxStretch = maxStretch;
   }

   public void setHTAccess(HTAccess htAccess) {
      access = htAccess;
   }

   /**
    * The font is only recorded here and marked dirty; paintContent applies it to the offscreen
    * graphics and sets up the painter again on the next paint. aFont must not be null.
    */
   public void setFont(Font aFont) {
      if (!aFont.equals(font)) {
         font = aFont;
         fontDirty = true;
      }
   }

   public void setFeedbackText2(boolean set) {
      feedbackText2 = set;
   }

   /**
    * Only the field changes; each mouse handler checks it and returns early while it is false.
    */
   public synchronized void setEnabled(boolean enable) {
      enabled = enable;
   }

   public void setDoubleClickMillis(int doubleClickMillis) {
      // a non-positive value switches to the event's own click count
      clickCountMode = doubleClickMillis <= 0;
      if (clickCountMode) {
         // Example: -300 turns on click-count mode and stores 300 as the animator delay. 300 keeps
         // timing mode, where two presses closer than 300 ms count as a double click.
         doubleClickMillis = -doubleClickMillis;
      }
      animator.setDelay(doubleClickMillis);
   }

   public void setDisableTransitions(boolean disable) {
      disableTransitions = disable;
   }

   public void setDataset(String dataset) {
      this.dataset = dataset;
      // Loading happens at once only for a licensed tree with an HTAccess; otherwise addNotify
      // loads the dataset once the license has been added.
      if (tree.isLicensed() && access != null) {
         loadDataset();
      }
   }

   public void setBounds(int x, int y, int width, int height) {
      // Each side is kept at 25 pixels or more, so setBounds(0, 0, 10, 100) gives 25x100.
      // layoutDirty makes the next paint rebuild the offscreen image and the tree size.
      width = Math.max(25, width);
      height = Math.max(25, height);
      super.setBounds(x, y, width, height);
      layoutDirty = true;
      componentWidth = width;
      componentHeight = height;
   }

   public void repaintAll() {
      // needsRepaint makes the next paintContent pass false as paintTree's third argument.
      needsRepaint = true;
      repaint();
   }

   public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
      changeSupport.removePropertyChangeListener(listener);
   }

   /**
    * Rebuilds the transient tree with a new StdTreeDataModel and the hit test flags before
    * restoring the two saved values, then restarts the animator and listener support.
    */
   private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
      in.defaultReadObject();

      double stretchFactor = in.readDouble();
      int layoutStyle = in.readInt();

      // The tree is transient and still null after defaultReadObject, so it must be created before
      // the saved stretch factor and layout style can be applied.
      createTree();
      hitFlags = new boolean[4];
      tree.setStretchFactor(stretchFactor);
      tree.setLayoutStyle(layoutStyle);
      // Also recreates the transient PropertyChangeSupport and restarts the animator.
      initialize();
   }

   private void paintContent(Graphics g, boolean skipNodes) {
      Painter painter = tree.getPainter();
      StdPainter stdPainter = (painter instanceof StdPainter) ? (StdPainter) painter : null;

      int width = getSize().width;
      int height = getSize().height;

      // Any size change, or a setBounds call, rebuilds the offscreen image, resizes the tree and
      // sets up the painter again. needsRepaint is set so the whole tree is redrawn.
      if (width != componentWidth || height != componentHeight || layoutDirty) {
         layoutDirty = false;
         componentWidth = width;
         componentHeight = height;
         if (stdPainter != null) {
            setMarginsFromPainter(stdPainter);
         }
         offscreenImage = createImage(componentWidth, componentHeight);
         offscreenGraphics = offscreenImage.getGraphics();
         offscreenGraphics.setFont(font);
         tree.setSize(treeBounds.width, treeBounds.height);
         painter.setWidth(treeBounds.width);
         painter.setHeight(treeBounds.height);
         painter.setup(offscreenImage, offscreenGraphics, tree);
         needsRepaint = true;
      }
      if (fontDirty) {
         offscreenGraphics.setFont(font);
         painter.setup(offscreenImage, offscreenGraphics, tree);
         fontDirty = false;
      }
      // repaintPending is passed on only when no full repaint is pending, and it is cleared after
      // one use.
      tree.paintTree(g, skipNodes, !needsRepaint, repaintPending && !needsRepaint);
      repaintPending = false;
      // While stretching, two short diagonal lines form an X at the tree centre and a circle of
      // radius currentStretchRadius is drawn around it. Example: treeBounds (10, 10, 380, 280)
      // centres the X at (200, 150), with lines from (205, 155) to (195, 145) and from (205, 145)
      // to (195, 155).
      if (stretchMode) {
         g.setColor(stretchColor);
         g.drawLine(treeBounds.x + treeBounds.width / 2 + 5, treeBounds.y + treeBounds.height / 2 + 5, treeBounds.x
                  + treeBounds.width / 2 - 5, treeBounds.y + treeBounds.height / 2 - 5);
         g.drawLine(treeBounds.x + treeBounds.width / 2 + 5, treeBounds.y + treeBounds.height / 2 - 5, treeBounds.x
                  + treeBounds.width / 2 - 5, treeBounds.y + treeBounds.height / 2 + 5);

         int stretchDiameter = currentStretchRadius * 2;

         g.drawOval(treeBounds.x + (treeBounds.width - stretchDiameter) / 2, treeBounds.y + (treeBounds.height - stretchDiameter)
                  / 2, stretchDiameter, stretchDiameter);
      }
   }

   public void paintComponent(Graphics g) {
      // One pending frame is consumed per paint. While frames remain, repaint is called again, so
      // the animation runs through the paint loop.
      boolean animatingMove = tree.hasPendingFrames();
      if (animatingMove) {
         tree.advanceFrame();
      }
      // While a transition, a stretch or a drag is under way, paintContent is told to skip nodes
      // and a full repaint is forced.
      boolean redrawNodes = tree.hasPendingFrames() || stretchActive || dragged;
      needsRepaint = animatingMove || needsRepaint || redrawNodes;
      paintContent(g, redrawNodes);
      if (tree.hasPendingFrames()) {
         repaint();
      } else {
         needsRepaint = false;
      }
   }

   public void mouseReleased(MouseEvent evt) {
      int x = evt.getX();
      int y = evt.getY();

      if (!enabled) {
         return;
      }
      // popupTriggered covers a popup trigger that arrived on the press instead of the release.
      // With popupOnlyOnNodes set, the menu opens only over a highlighted node, and that node is
      // kept as popupNode.
      if ((evt.isPopupTrigger() || popupTriggered) && popupMenu != null) {
         if (!popupOnlyOnNodes || popupOnlyOnNodes && tree.getDropHighlight() != null) {
            popupNode = tree.getDropHighlight();
            popupMenu.show(this, x, y);
            popupShown = true;
         }
      } else if (!ignoreMouse) {
         boolean multiSelectMode = (evt.getModifiers() & Event.SHIFT_MASK) != 0;
         // A release that ends a drag or stretch only clears those modes and repaints everything.
         // A clickCount other than 1 does nothing here, because mousePressed has already handled
         // the double click.
         if (dragged || stretchMode || clickCount != 1) {
            if (dragged || stretchMode) {
               stretchMode = false;
               stretchActive = false;
               dragged = false;
               repaintAll();
            }
         } else if (hitFlags[2]) {
            toggleExpanded();
         } else if (hitFlags[3]) {
            tree.client.loadSurrogateNode(hoverNode.getLinkChild());
         } else if (uiMode == VIZCONTROL_MODE && multiSelectMode || uiMode == WINDOWS_MODE && !multiSelectMode) {
            selectAt(evt, x, y);
         } else if (!disableTransitions) {
            // Otherwise an animated move from the release point starts, unless transitions are
            // disabled.
            animator.start(x, y, tree.getDropHighlight());
         }
      }
   }

   public void mousePressed(MouseEvent mouseEvent) {
      int x;
      int y;
      int dx;
      int dy;

      if (!enabled) {
         return;
      }
      x = mouseEvent.getX();
      y = mouseEvent.getY();
      requestFocus();

      // A press anywhere commits any open label edit first.
      if (editField != null) {
         commitLabelEdit(editField.getText());
      }
      lastMouseX = x;
      lastMouseY = y;
      dragged = false;
      stretchActive = false;
      // After a popup has been shown, the hover state is refreshed from this press.
      if (popupShown) {
         popupShown = false;
         mouseMoved(mouseEvent);
      }
      boolean multiSelectMode = (mouseEvent.getModifiers() & Event.SHIFT_MASK) != 0;
      boolean stretchRequested = (mouseEvent.getModifiers() & Event.ALT_MASK) != 0;
      if (disableTransitions || stretchRequested || uiMode == VIZCONTROL_MODE && multiSelectMode || uiMode == WINDOWS_MODE && !multiSelectMode) {
         long currentTime = mouseEvent.getWhen();

         // In selecting, stretching or no-transition use, the click count comes from the event or
         // from timing. Example: presses at 1000 and 1200 ms with a 300 ms delay give 200 < 300,
         // so clickCount is 2.
         clickCount = clickCountMode ? mouseEvent.getClickCount() : (currentTime - lastClickTime < getDoubleClickMillis() ? 2 : 1);
         lastClickTime = currentTime;
      } else {
         // In animating use, a press while an animation is still running counts as a double click
         // and stops that animation.
         clickCount = animator.isFinished() ? 1 : 2;
         if (!animator.isFinished()) {
            animator.markFinished();
         } else if (clickCount == 2) {
            return;
         }
      }
      // A popup-trigger press sets ignoreMouse, so dragging is ignored and mouseReleased goes to
      // the popup branch.
      ignoreMouse = popupTriggered = mouseEvent.isPopupTrigger();
      if (ignoreMouse) {
         return;
      }
      // Alt starts a stretch. The current stretch factor is turned into a circle radius in pixels,
      // and the press is noted as inside or outside that circle. Example: treeBounds 380x280 gives
      // minRadius 140, and a scale of 0.5 gives stretchRadius 70; a press 50 px from the centre
      // sets stretchInside.
      if (stretchRequested) {
         if (!stretchAllowed) {
            ignoreMouse = true;
            return;
         }
         stretchMode = true;
         int minSize = Math.min(treeBounds.width, treeBounds.height);
         int minRadius = minSize / 2;

         dx = treeBounds.x + treeBounds.width / 2 - x;
         dy = treeBounds.y + treeBounds.height / 2 - y;
         stretchFactor = tree.getStretchFactor();
         double cursorRadius = HyperbolicMath.scaleFactor(stretchConstant, stretchFactor);

         stretchRadius = (int) (cursorRadius * minRadius);
         pointDistance = (int) Math.sqrt(dx * dx + dy * dy);
         currentStretchRadius = stretchRadius;
         stretchInside = pointDistance < stretchRadius;
         stretchOutside = pointDistance > stretchRadius;
         repaint();
      } else if (clickCount == 2) {
         Link dropHighlight = tree.getDropHighlight();
         if (dropHighlight != null) {
            // A double click hands the highlighted node to the tree client's executeNode.
            tree.client.executeNode(dropHighlight);
         }
      }
   }

   public void mouseMoved(MouseEvent evt) {
      int x = evt.getX();
      int y = evt.getY();

      if (!enabled) {
         return;
      }
      // hitTestNode works in tree coordinates and fills hitFlags, which mouseReleased reads later.
      Link nearestNode = tree.hitTestNode(null, x - treeBounds.x, y - treeBounds.y, hitFlags);
      boolean anyHit = nearestNode != null;

      if (nearestNode == null) {
         nearestNode = tree.getNearestNode(x - treeBounds.x, y - treeBounds.y);
         anyHit = tree.getPainter().isVisible(nearestNode);
         // A visible nearest node that was not hit means the pointer is not on any node, so
         // nothing is hovered.
         if (anyHit) {
            nearestNode = null;
         } else {
            // an invisible nearest node is kept only when the pointer is within 4 pixels of it
            Point pt = new Point();

            tree.getNodePosition(nearestNode, pt);
            pt.x += treeBounds.x;
            pt.y += treeBounds.y;
            // The comparisons are strict, so a node at x = 100 stays hovered only for x from 97 to
            // 103.
            if (x <= pt.x - 4 || x >= pt.x + 4 || y <= pt.y - 4 || y >= pt.y + 4) {
               nearestNode = null;
            }
         }
      } else {
         anyHit = true;
      }
      // Nothing changes while the hovered node stays the same, so messages and repaints are not
      // repeated on every move.
      if (nearestNode == hoverNode) {
         return;
      }
      hoverNode = nearestNode;
      tree.setDropHighlight(hoverNode);
      String nodeText = null;
      if (hoverNode == null) {
         tree.client.messageCallBack("");
      } else {
         // If the client's feedbackNode does not handle the node, its text, or text2 when
         // feedbackText2 is set, becomes the message, with null turned into an empty string.
         if (!tree.client.feedbackNode(hoverNode)) {
            nodeText = feedbackText2 ? tree.getTree().getNodeData(hoverNode.getLinkChild()).getText2() : tree.getTree().getNodeData(hoverNode.getLinkChild()).getText();
            if (nodeText == null) {
               nodeText = "";
            }
            tree.client.messageCallBack(nodeText);
         }
      }
      repaint();
   }

   public void mouseExited(MouseEvent mouseevent) {
      // Only the highlight is cleared; hoverNode is kept so that mouseEntered can restore it.
      tree.setDropHighlight(null);
      repaint();
   }

   public void mouseEntered(MouseEvent mouseevent) {
      tree.setDropHighlight(hoverNode);
      repaint();
   }

   public void mouseDragged(MouseEvent evt) {
      int x = evt.getX();
      int y = evt.getY();

      if (ignoreMouse || !enabled) {
         return;
      }
      // Nothing happens until the pointer has moved more than 4 pixels, counting x and y together,
      // from the last handled point. Example: (100,100) to (103,102) counts as 5. The last point
      // is updated only once the move is handled, so small moves add up.
      if (Math.abs(x - lastMouseX) + Math.abs(y - lastMouseY) > 4) {
         if (!animator.isFinished()) {
            animator.markFinished();
         }
         if (!stretchMode) {
            dragged = true;
            if (lastMouseX == x && lastMouseY == y) {
               return;
            }
            // The tree is dragged so that the previous point, in tree coordinates, follows the
            // pointer.
            tree.movePointToPoint(lastMouseX - treeBounds.x, lastMouseY - treeBounds.y, x - treeBounds.x, y - treeBounds.y);
            needsRepaint = true;
            repaint();
            lastMouseX = x;
            lastMouseY = y;
         } else {
            if (stretchMode) {
               stretchActive = true;
               double maxRadius = Math.min(treeBounds.width, treeBounds.height) / 2;
               // The pointer's distance from the centre, with each axis at least 1 pixel, is
               // capped at 96% of half the smaller side.
               double stretchAreaWidth = Math.max(1, Math.abs(x - treeBounds.x - treeBounds.width / 2));
               double stretchAreaHeight = Math.max(1, Math.abs(y - treeBounds.y - treeBounds.height / 2));
               int dist = (int) Math.sqrt(stretchAreaWidth * stretchAreaWidth + stretchAreaHeight * stretchAreaHeight);
               int currentDist = currentStretchRadius;

               dist = Math.min((int) (maxRadius * 0.96), dist);
               // A flag is cleared once the pointer reaches the circle from its starting side.
               // While still inside or outside, moving away from the circle shifts the radius by
               // the same amount, moving toward it leaves the radius alone, and after crossing the
               // radius follows the pointer. Example: radius 70, press at 50, drag to 40 gives a
               // radius of 60.
               if (stretchOutside && dist <= currentDist) {
                  stretchOutside = false;
               } else if (stretchInside && dist >= currentDist) {
                  stretchInside = false;
               }
               if (stretchInside && dist < pointDistance || stretchOutside && dist > pointDistance) {
                  currentDist += dist - pointDistance;
               } else if (!stretchInside && !stretchOutside) {
                  currentDist = dist;
               }
               // The new stretch factor, and the new radius and distance with it, are accepted
               // only within [minStretch, maxStretch]; otherwise the circle stays where it was.
               double newStretchFactor = HyperbolicMath.radiusFromAngle(stretchConstant, currentDist / maxRadius);
               if (newStretchFactor <= maxStretch && newStretchFactor >= minStretch) {
                  pointDistance = dist;
                  currentStretchRadius = currentDist;
                  tree.setStretchFactor(newStretchFactor);
               }
               needsRepaint = true;
               repaint();
               lastMouseX = x;
               lastMouseY = y;
            }
         }
      }
   }

   public void mouseClicked(MouseEvent mouseevent) {
   }

   /**
    * Routes tree messages into the bound "message" property.
    */
   public void messageCallBack(String message) {
      setMessage(message);
   }

   public void loadSurrogateNode(Object aNode) {
   }

   /**
    * Input is disabled while the dataset URL is read through the HTAccess. On a bad URL or a read
    * error the tree is left as it was and an error message is sent; either way the panel is
    * repainted and enabled again.
    */
   private void loadDataset() {
      TreeDataModel tdm;
      URL ds;

      setEnabled(false);
      tree.getTree();
      try {
         ds = new URL(dataset);
         tree.client.messageCallBack("Loading tree data set...");
         tdm = access.readFileURL(ds, null);
      } catch (MalformedURLException url_error) {
         tree.client.messageCallBack(url_error + ": " + dataset);
         tdm = null;
      } catch (IOException io_error) {
         tree.client.messageCallBack(dataset + ": problem reading dataset file.  " + io_error);
         tdm = null;
      }
      if (tdm != null) {
         tree.client.messageCallBack("Installing tree data set...");
         tree.setTree(tdm);
      } else {
         tree.client.messageCallBack("Could not start the Hyperbolic Tree.");
      }
      repaintAll();
      setEnabled(true);
   }

   public boolean isStretchAllowed() {
      return stretchAllowed;
   }

   public boolean isFeedbackText2() {
      return feedbackText2;
   }

   public synchronized boolean isEnabled() {
      return enabled;
   }

   /**
    * Builds an empty StdTreeDataModel and a StdPainter for this panel; a license exception from
    * the tree constructor is rethrown as an Error.
    */
   private void createTree() {
      StdTreeDataModel treeModel = new StdTreeDataModel();

      painter = new StdPainter(this);

      try {
         tree = new HyperbolicTree(this, treeModel, painter, null, null);
      } catch (HTLicenseException e) {
         throw new Error(e.toString());
      }
   }

   /**
    * updateFrame needs the tree's painter, so the tree must exist before this runs.
    */
   private void initialize() {
      lastClickTime = System.currentTimeMillis();
      needsRepaint = true;
      updateFrame();
      animator = new AnimationThread(tree, this);
      animator.setPriority(Thread.MAX_PRIORITY);
      animator.start();
      changeSupport = new PropertyChangeSupport(this);
   }

   /**
    * The painter size is the tree area, and the component adds the margins to it. Example: a
    * 300x200 painter with every margin 10 gives a 320x220 component and treeBounds (10, 10, 300,
    * 200).
    */
   private void updateFrame() {
      Painter painter = tree.getPainter();
      StdPainter stdPainter = (painter instanceof StdPainter) ? (StdPainter) painter : null;
      int left = 0;
      int top = 0;

      int width = componentWidth = (int) painter.getWidth();
      int height = componentHeight = (int) painter.getHeight();
      if (stdPainter != null) {
         componentWidth += stdPainter.getLeftMargin() + stdPainter.getRightMargin();
         componentHeight += stdPainter.getTopMargin() + stdPainter.getBottomMargin();
         left = stdPainter.getLeftMargin();
         top = stdPainter.getTopMargin();
      }
      treeBounds = new Rectangle(left, top, width, height);
   }

   /**
    * Returns false on error, abort or a complete image, so no more updates are sent; partial or
    * frame data keeps updates coming. Any new data triggers a full repaint.
    */
   public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height) {
      if ((flags & ERROR) != 0) {
         return false;
      }
      if ((flags & ABORT) != 0) {
         return false;
      }
      if ((flags & ALLBITS) != 0) {
         repaintAll();
         return false;
      }
      if ((flags & FRAMEBITS) != 0) {
         repaintAll();
         return true;
      }
      if ((flags & SOMEBITS) != 0) {
         repaintAll();
         return true;
      }
      return true;
   }

   /**
    * Without Ctrl, all selection and front ordering is cleared and only hoverNode, if any, is
    * selected. With Ctrl, hoverNode's selection is toggled, using the painter's up-front state as
    * the test.
    */
   private void selectAt(MouseEvent evt, int x, int y) {
      Painter painter = tree.getPainter();
      boolean extendSelectionMode = (evt.getModifiers() & Event.CTRL_MASK) != 0;

      if (!extendSelectionMode) {
         painter.sendToBack(null);
         tree.setSelectedNodes(null);
         if (hoverNode != null) {
            painter.bringToFront(hoverNode);
            tree.setSelected(hoverNode, true);
         }
      } else if (hoverNode != null) {
         if (painter.isUpFront(hoverNode)) {
            painter.sendToBack(hoverNode);
            tree.setSelected(hoverNode, false);
         } else {
            painter.bringToFront(hoverNode);
            tree.setSelected(hoverNode, true);
         }
      }
      // The repaint is left to the paint loop while animation frames are pending.
      if (!tree.hasPendingFrames()) {
         repaintPending = true;
         repaintAll();
      }
   }

   public int getUIMode() {
      return uiMode;
   }

   public boolean getToolTips() {
      return toolTipsEnabled;
   }

   /**
    * Returning null when nothing is hovered shows no tooltip.
    */
   public String getToolTipText(MouseEvent mouseevent) {
      if (hoverNode != null) {
         Object child = hoverNode.getLinkChild();

         return tree.getTree().getNodeData(child).getTooltipText();
      }
      return null;
   }

   public Color getStretchColor() {
      return stretchColor;
   }

   /**
    * Both sizes are the painter area plus margins as set by updateFrame, or as last set by
    * setBounds or a size change seen in paintContent.
    */
   public Dimension getPreferredSize() {
      return getMinimumSize();
   }

   public boolean getPopupOnlyOnNodes() {
      return popupOnlyOnNodes;
   }

   public Link getPopupNode() {
      return popupNode;
   }

   public JPopupMenu getPopup() {
      return popupMenu;
   }

   public NodeData getNodeData(Object node, Graphics g) {
      return tree.getTree().getNodeData(node);
   }

   public Dimension getMinimumSize() {
      return new Dimension(componentWidth, componentHeight);
   }

   public double getMinStretch() {
      return minStretch;
   }

   public String getMessage() {
      return message;
   }

   public double getMaxStretch() {
      return maxStretch;
   }

   public LinkData getLinkData(Link link, Graphics g) {
      return link.getLinkData();
   }

   /**
    * Reads the first five lines of the classpath resource. Returns null if the resource is missing
    * or reading fails, and lines past the end of the file are null.
    */
   private String[] readLicenseLines() {
      InputStream stream = getClass().getResourceAsStream("/license.dat");
      String[] licenseLines = new String[5];

      if (stream == null) {
         licenseLines = null;
      } else {
         try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            for (int i = 0; i < 5; i++) {
               licenseLines[i] = reader.readLine();
            }
         } catch (IOException e) {
            licenseLines = null;
         }
      }
      return licenseLines;
   }

   public HyperbolicTree getHyperbolicTree() {
      return tree;
   }

   public HTAccess getHTAccess() {
      return access;
   }

   public Font getFont() {
      return font;
   }

   /**
    * The animator's delay is also used as the double-click threshold in mousePressed.
    */
   public int getDoubleClickMillis() {
      return animator.getDelay();
   }

   public boolean getDisableTransitions() {
      return disableTransitions;
   }

   public String getDataset() {
      return dataset;
   }

   /**
    * Walks up the parent chain and returns null if no Applet encloses the component.
    */
   private static Applet findApplet(Component c) {
      if (c == null) {
         return null;
      }
      if (c instanceof Applet) {
         return (Applet) c;
      }
      return findApplet(c.getParent());
   }

   protected void finalize() {
      if (animator == null) {
         return;
      }
      animator.terminate();
      animator = null;
   }

   /**
    * Returning false makes mouseMoved, when this panel is the tree's client, send the node text
    * itself.
    */
   public boolean feedbackNode(Object node) {
      return false;
   }

   public void executeNode(Object node) {
   }

   public void drawMe() {
      repaint();
   }

   /**
    * Keeps the tooltip's own style and size but uses this panel's font family.
    */
   public JToolTip createToolTip() {
      JToolTip toolTip = super.createToolTip();
      Font f = toolTip.getFont();
      Font newFont = new Font(getFont().getFamily(), f.getStyle(), f.getSize());

      toolTip.setFont(newFont);
      return toolTip;
   }

   /**
    * Both edit fields are cleared so that the next mousePressed does not commit the same edit
    * again.
    */
   public void commitLabelEdit(String string) {
      if (editLink != null) {
         tree.getTree().getNodeData(editLink.getLinkChild()).setText(string);
      }
      if (editField != null) {
         remove(editField);
      }
      editField = null;
      editLink = null;
      repaintAll();
   }

   private void toggleExpanded() {
      // Acts on hoverNode, which mouseReleased only reaches after mouseMoved has set the expand
      // hit flag.
      tree.setExpanded(hoverNode, !(tree.getExpanded(hoverNode)));
      repaintAll();
   }

   public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
      // changeSupport exists only after initialize, which the constructor and readObject both run.
      changeSupport.addPropertyChangeListener(listener);
   }

   /**
    * The offscreen image needs a displayable component, so it is created after super.addNotify.
    * The license is added and the dataset loaded, through the HTAccess, only if the tree is
    * unlicensed.
    */
   public void addNotify() {
      super.addNotify();
      if (!tree.isLicensed()) {
         String[] licenseLines = readLicenseLines();
         Applet applet = findApplet(this);

         try {
            tree.addLicense(licenseLines, applet);
         } catch (HTLicenseException e) {
            tree.client.messageCallBack(e.toString());
         }
         if (dataset != null && dataset.length() > 0 && access != null) {
            loadDataset();
         }
      }
      Painter painter = tree.getPainter();
      StdPainter stdPainter = (painter instanceof StdPainter) ? (StdPainter) painter : null;

      // The component is sized to its full frame before the offscreen image is made, and
      // treeBounds is then taken from the painter margins.
      setSize(componentWidth, componentHeight);
      offscreenImage = createImage(componentWidth, componentHeight);
      offscreenGraphics = offscreenImage.getGraphics();
      offscreenGraphics.setFont(font);
      if (stdPainter != null) {
         setMarginsFromPainter(stdPainter);
      }
      painter.setWidth(treeBounds.width);
      painter.setHeight(treeBounds.height);
      painter.setup(offscreenImage, offscreenGraphics, tree);
      needsRepaint = true;
   }

   public void addBackground(Graphics graphics) {
   }

   /**
    * htree may be null, in which case the panel builds its own tree and painter. treeBounds and
    * componentWidth stay unset until initialize calls updateFrame.
    */
   public HTPanel2(HyperbolicTree htree) {
      maxStretch = 10;
      stretchColor = Color.black;
      dataset = "";
      message = "";
      enabled = true;
      stretchAllowed = true;
      feedbackText2 = false;
      disableTransitions = false;
      popupOnlyOnNodes = true;
      toolTipsEnabled = true;
      uiMode = HTPanel2.VIZCONTROL_MODE;
      componentHeight = 50;
      treeBounds = null;
      lastClickTime = System.currentTimeMillis();
      clickCount = 0;
      dragged = false;
      stretchMode = false;
      stretchActive = false;
      popupShown = false;
      ignoreMouse = false;
      hoverNode = null;
      popupTriggered = false;
      needsRepaint = true;
      repaintPending = false;
      fontDirty = false;
      layoutDirty = false;
      animator = null;
      clickCountMode = false;
      editField = null;
      editLink = null;
      hitFlags = new boolean[4];
      setDoubleBuffered(false);
      tree = htree;

      font = new Font("Helvetica", Font.PLAIN, 12);
      if (tree == null) {
         createTree();
      }
      setBackground(Color.white);
      setToolTips(toolTipsEnabled);
      // initialize must follow the tree setup, and the listeners are added last.
      initialize();
      addMouseListener(this);
      addMouseMotionListener(this);
   }

   public HTPanel2() {
      this(null);
   }

   /**
    * Four hit flags filled by hitTestNode in mouseMoved; indices 2 and 3 decide the release
    * action.
    */
   private transient boolean[] hitFlags;

   private transient Link editLink;

   private transient JTextField editField;

   private transient boolean clickCountMode;

   private transient PropertyChangeSupport changeSupport;

   private transient AnimationThread animator;

   private transient boolean layoutDirty;

   private transient boolean fontDirty;

   /**
    * Set by selectAt and passed to paintTree once, then cleared in paintContent.
    */
   private transient boolean repaintPending;

   private transient boolean needsRepaint;

   /**
    * The tree's stretch factor as it was at the start of a stretch.
    */
   private transient double stretchFactor;

   /**
    * Whether the stretch press lay outside or inside the circle; each is cleared once the pointer
    * crosses the circle.
    */
   private transient boolean stretchOutside;

   private transient boolean stretchInside;

   private transient int stretchRadius;

   /**
    * Radius in pixels of the circle drawn while stretching.
    */
   private transient int currentStretchRadius;

   /**
    * Last accepted distance of the pointer from the tree centre during a stretch.
    */
   private transient int pointDistance;

   private transient int lastMouseY;

   private transient int lastMouseX;

   private transient boolean popupTriggered;

   private transient Link popupNode;

   private transient Link hoverNode;

   private transient boolean ignoreMouse;

   private transient boolean popupShown;

   private transient boolean stretchActive;

   private transient boolean stretchMode;

   private transient boolean dragged;

   private transient int clickCount;

   private transient Graphics offscreenGraphics;

   private transient Image offscreenImage;

   private transient long lastClickTime;

   /**
    * The tree's drawing area in panel coordinates; mouse positions are shifted by its origin
    * before they reach the tree.
    */
   private transient Rectangle treeBounds;

   private transient int componentHeight;

   private transient int componentWidth;

   private transient HyperbolicTree tree;

   private HTAccess access;

   private JPopupMenu popupMenu;

   private StdPainter painter;

   private int uiMode;

   private boolean toolTipsEnabled;

   private boolean popupOnlyOnNodes;

   private boolean disableTransitions;

   private boolean feedbackText2;

   private boolean stretchAllowed;

   private boolean enabled;

   private String message;

   private String dataset;

   private Color stretchColor;

   private double maxStretch;

   /**
    * Stretch factors from mouseDragged are accepted only between this and maxStretch, which the
    * constructor sets to 10.
    */
   private double minStretch = 0.1;

   private Font font;

   /**
    * Constant passed to HyperbolicMath when converting between stretch factor and circle radius.
    */
   private static final double stretchConstant = LayoutNode.BASE_RADIUS;

   static final long serialVersionUID = -5046206375417991472L;

}
