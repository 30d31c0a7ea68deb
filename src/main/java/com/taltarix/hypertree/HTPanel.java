/*
 * AWT panel that renders a HyperbolicTree into an offscreen image and turns mouse input into hover
 * feedback, selection, dragging, stretching and animated transitions. The constructor creates a
 * default tree when none is given, computes the layout rectangle from the painter and starts an
 * AnimationThread. addNotify then installs the license, may load a dataset through the HTAccess,
 * and allocates the offscreen buffer. The mouse handlers share flags such as nodeDragged,
 * stretching, popupPressed, hoverNode and clickCount: mousePressed sets them, mouseDragged and
 * mouseMoved update them, and mouseReleased consumes them. update and paintTree rebuild the buffer
 * after a size or font change, and they advance pending animation frames until none remain.
 */
package com.taltarix.hypertree;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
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

/**
 * AWT panel that displays and animates a HyperbolicTree.
 */
public class HTPanel extends Panel implements Serializable, MouseMotionListener, MouseListener, SPClient, HTClient {

  /**
   * The panel's own fields go first, through defaultWriteObject. The stretch factor and layout
   * style follow, in the order readObject reads them. This is needed because ht is transient and
   * is not written with the panel. A StdPainter is stored in stdPainter first so that it is
   * serialized along with the panel.
   */
  private void writeObject(ObjectOutputStream s) throws IOException {
    //
    // keep the current painter if it is a StdPainter so that it is saved too.
    //
    Painter p =  ht.getPainter();
    if( p instanceof StdPainter ) {
      stdPainter =( StdPainter )p;
    }
    
    s.defaultWriteObject();
    
    // write tree state that is restored in readObject()...
    //
    s.writeDouble( ht.getStretchFactor() );
    s.writeInt( ht.getLayoutStyle() );
  }
  
  /**
   * Removes the painter's margins from the panel size. For example, a 400x300 panel with margins
   * of 10 on every side gives a layout rectangle at (10,10) of 380x280. prefWidth and prefHeight
   * must already hold the current panel size.
   */
  private void updateLayoutRect( StdPainter sp ) {
    layoutBounds.x = sp.getLeftMargin();
    layoutBounds.y = sp.getTopMargin();
    layoutBounds.width = prefWidth - layoutBounds.x - sp.getRightMargin();
    layoutBounds.height = prefHeight - layoutBounds.y - sp.getBottomMargin();
  }
  
  /**
   * Each call advances at most one pending frame. It paints in fast mode while frames remain or a
   * drag or stretch is active, and it schedules another repaint until the frame queue is empty.
   */
  public void update(Graphics g) {
    boolean isAnimating = ht.hasPendingFrames();
    if( isAnimating ) {
      ht.advanceFrame();
    }
    // fast paint while animating or dragging
    boolean doFastPaint = ( ht.hasPendingFrames() || stretchDragged || nodeDragged );
    // repaintNeeded stays true across calls while frames are pending, and paintTree passes it
    // negated to ht.paintTree.
    repaintNeeded = ( isAnimating || repaintNeeded || doFastPaint );
    paintTree( g, doFastPaint );
    // repaint once more while frames are pending
    if( ht.hasPendingFrames() ) { 
      repaint();
    } else {
      // The flag is cleared only once no frames remain. As a result, the last animated frame is
      // still painted with repaintNeeded set.
      repaintNeeded = false;
    }
  }
  
  /**
   * Repeated calls return early once the thread has been dropped.
   */
  public void stop() {
    if( animationThread==null ) {
      return;
    }
    animationThread.terminate();
    animationThread = null;
  }
  
  /**
   * A new thread is created only when none exists, so a stop followed by a start gives a fresh
   * AnimationThread.
   */
  public void start() {
    if( animationThread!=null ) {
      return;
    }
    animationThread = new AnimationThread( ht, this );
    animationThread.setPriority( Thread.MAX_PRIORITY );
    animationThread.start();
  }
  
  public void setUIMode( int mode ) {
    this.uiMode = mode;
  }
  
  public void setStretchColor(Color sc) {
    this.stretchColor = sc;
  }
  
  public void setStretchAllowed( boolean sa ) {
    this.stretchAllowed = sa;
  }
  
  public void setPopupOnlyOnNodes( boolean onlyOnNodes ) {
    this.popupOnlyOnNodes = onlyOnNodes;
  }
  
  /**
   * The popup is added to this panel because PopupMenu.show needs its origin component to be the
   * popup's parent or inside it.
   */
  public void setPopup(PopupMenu popup) {
    popupMenu = popup;
    add( popupMenu );
  }
  
  public void setMinStretch(double r) {
    minStretch = r;
  }
  
  public void setMessage(String m) {
    // The change is fired before the message is stored, so listeners receive the previous message
    // as the old value. PropertyChangeSupport does not fire when the old and new values are equal
    // and non-null.
    changeSupport.firePropertyChange( "message", statusMessage, m );
    statusMessage = m;
  }
  
  public void setMaxStretch(double r) {
    maxStretch = r;
  }
  
  public void setLabelEdit(boolean labelEditable) {
    this.labelEditable = labelEditable;
  }
  
  public void setHTAccess(HTAccess ta) {
    this.htAccess = ta;
  }
  
  /**
   * The font is kept in customFont and is not passed to Component.setFont. paintTree applies it to
   * the offscreen graphics and re-runs painter.setup when fontChanged is set. An equal font leaves
   * the flag unchanged.
   */
  public void setFont(Font f) {
    // the off-screen graphics may not exist yet,
    // so leave a hint for the next paint to look at.
    if( !f.equals( customFont ) ) {
      customFont = f;
      fontChanged = true;
    }
  }
  
  public void setFeedbackText2(boolean ft2) {
    this.feedbackText2 = ft2;
  }
  
  /**
   * Only the interactive flag changes, and every mouse handler checks it before acting. The
   * superclass enabled state is not touched.
   */
  public synchronized void setEnabled(boolean interactive) {
    this.interactive = interactive;
  }
  
  public void setDoubleClickMillis(int dct) {
    // A non-positive value switches to the event's own click count and stores the value's
    // magnitude as the delay. For example, -300 gives native counting with a delay of 300, while
    // 300 gives timed counting with a 300 ms window. The delay is kept on the animation thread, so
    // that thread must exist.
    useNativeClickCount = ( dct<=0 );
    // NOTE: if dct<=0 the event's own click count is used instead.
    if( useNativeClickCount ) {
      dct = -dct;
    }
    animationThread.setDelay( dct );
  }
  
  public void setDisableTransitions(boolean dt) {
    this.disableTransitions = dt;
  }
  
  /**
   * The dataset is loaded at once only when the tree is licensed and an HTAccess is set. Otherwise
   * the URL is kept for addNotify, which loads it while the tree is still unlicensed.
   */
  public void setDataset(String datasetURL) {
    this.datasetUrl = datasetURL;
    if( ht.isLicensed() && htAccess!=null ) {
      loadDataset();
    }
  }
  
  // Store the last requested width and height for creating the offscreen image.
  // 
  public void setBounds(int x,int y,int width,int height)
  {
    // Each dimension is clamped to at least 25 pixels, so a request of 10x400 becomes 25x400.
    width = Math.max( 25, width );
    height = Math.max( 25, height );
    super.setBounds(x,y,width,height);
    // let the next paint know the bounds changed.
    boundsChanged = true;
    prefWidth = width;
    prefHeight = height;
  }
  
  // forces a full repaint.
  public void repaintAll() {
    // update clears the flag once no animation frames are pending.
    repaintNeeded = true;
    repaint();
  }
  
  public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }
  
  /**
   * Mirrors writeObject. It reads the default fields, then the stretch factor and layout style,
   * and applies them to a newly built tree.
   */
  private void readObject(ObjectInputStream s)
      throws ClassNotFoundException, IOException {
    s.defaultReadObject();
    
    // read and set the state of non-trivial variables
    //
    double stretchFactor = s.readDouble();
    int layoutStyle = s.readInt();
    
    // ht is transient, so a new tree with a new StdPainter must exist before the saved values can
    // be applied. hitTestFlags is transient as well, so it comes back null and is reallocated.
    createTree();
    hitTestFlags = new boolean[ 4 ];
    
    ht.setStretchFactor( stretchFactor );
    ht.setLayoutStyle( layoutStyle );
    
    // Transient state is rebuilt here: the hit test flags, bounds, the animation thread and the
    // property change support.
    initialize();
  }
  
  /**
  * The state of the tree has changed, render it to offscreen buffer and repaint.
  */
  private void paintTree( Graphics g, boolean fastPaint ) {
    
    Painter painter = ht.getPainter();
    StdPainter sp = ( painter instanceof StdPainter ) ? ( StdPainter )painter : null;
    
    // resize if need be...
    //
    Dimension dim = getSize();
    int newWidth = dim.width;
    int newHeight = dim.height;
    // The buffer is rebuilt when getSize differs from the last recorded size or when setBounds has
    // flagged a change. For example, getSize 400x300 after prefWidth 300 triggers a rebuild. The
    // tree and painter are sized to the layout rectangle, not to the whole panel.
    if( newWidth!=prefWidth || newHeight!=prefHeight || boundsChanged ) {
      boundsChanged = false;
      prefWidth = newWidth;
      prefHeight = newHeight;
      
      // the area that actually has tree data.
      //
      if( sp != null ) {
        updateLayoutRect( sp );
      }
      offscreenImage = createImage( prefWidth, prefHeight );
      offscreenGraphics = offscreenImage.getGraphics();
      offscreenGraphics.setFont( customFont );
      ht.setSize( layoutBounds.width, layoutBounds.height );
      painter.setWidth( layoutBounds.width );
      painter.setHeight( layoutBounds.height );
      painter.setup( offscreenImage, offscreenGraphics, ht );
      
      // A new buffer has nothing drawn in it, so a full repaint is forced.
      repaintNeeded = true;
    }
    
    if( fontChanged ) {
      offscreenGraphics.setFont( customFont );
      painter.setup( offscreenImage, offscreenGraphics, ht );
      fontChanged = false;
    }
    
    // The fourth argument is true only when the selection changed and no full repaint is pending.
    // selectionChanged is reset right after the call, so it affects a single paint.
    ht.paintTree( g, fastPaint, !repaintNeeded, selectionChanged && !repaintNeeded );
    // reset selectionChanged flag.
    selectionChanged = false;
    // The stretch overlay is drawn straight onto g after the tree, centred on the layout
    // rectangle. It is a 10-pixel X plus a circle of radius stretchCircleRadius.
    if( stretching ) {
      // draw the X and the bounding circle for stretch-dragging.
      g.setColor( stretchColor );
      // X
      g.drawLine( layoutBounds.x+ layoutBounds.width/2 +5, layoutBounds.y + layoutBounds.height/2 +5,
                  layoutBounds.x+ layoutBounds.width/2 -5, layoutBounds.y + layoutBounds.height/2 -5);
      g.drawLine( layoutBounds.x+ layoutBounds.width/2 +5, layoutBounds.y + layoutBounds.height/2 -5,
                  layoutBounds.x + layoutBounds.width/2 -5, layoutBounds.y + layoutBounds.height/2 +5);
      // circle
      int diameter = stretchCircleRadius*2;
      // For example, a 380x280 layout with a circle radius of 100 gives a diameter of 200 and
      // offsets of (90,40) inside the layout rectangle.
      int x = ( layoutBounds.width - diameter )/2;
      int y = ( layoutBounds.height - diameter )/2;
      g.drawOval( layoutBounds.x + x, layoutBounds.y + y, diameter, diameter );
    }
  }
  
  /**
  * Render wrapper; paints the tree without fast paint.
  */
  public void paint(Graphics g) {
    // In the shown code, only update requests fast painting. A plain paint call always renders in
    // full mode, even during an animation.
    paintTree( g, false );
  }
  
  /**
   * Completes the gesture started in mousePressed. A popup trigger shows the popup. A single click
   * with no drag or stretch acts on the flag boxes, selects a node or animates. The end of a drag
   * or stretch triggers a full repaint.
   */
  public void mouseReleased(MouseEvent e) {
    int curX = e.getX();
    int curY = e.getY();
    
    if( !interactive ) {
      return;
    }
    
    // popupTriggered keeps a trigger that was reported on press, because isPopupTrigger may be
    // true on press or on release depending on the platform.
    if( ( e.isPopupTrigger() || popupTriggered ) &&
        (null != popupMenu) ) {
      // With popupOnlyOnNodes set, a release over empty space shows nothing.
      if( popupOnlyOnNodes &&
          null == ht.getDropHighlight() ) {
        return;
      }
      popupNode = ht.getDropHighlight();
      popupMenu.show( this, curX, curY );
      popupShown = true;
    } else {
      // mousePressed sets popupPressed for a popup trigger or for an Alt press while stretching is
      // not allowed. Either way, the click handling below is skipped.
      if( popupPressed ) {
        return;
      }
      
      boolean shiftDown = ( ( e.getModifiers() & MouseEvent.SHIFT_MASK ) != 0 );
      
      // Checking clickCount==1 keeps the second press of a double click, which mousePressed has
      // already executed, from also selecting or animating.
      if( !nodeDragged &&
          !stretching &&
          clickCount==1 ) {
        //
        // first thing we need to do is test for the magic flag boxes.
        //
        if( hitTestFlags[2] ) { // markers are set
          // hitTestFlags was filled by hitTestNode during the last mouseMoved, so it describes
          // what was under the pointer at that moment. Both branches act on hoverNode.
          toggleExpanded();
        } else if( hitTestFlags[3] ) { // dangling nodes
          ht.client.loadSurrogateNode( hoverNode.getLinkChild() );
        } else {
          // otherwise select / freeze.
          if( ( uiMode == HTPanel.VIZCONTROL_MODE &&
                shiftDown ) ||
              ( uiMode == HTPanel.WINDOWS_MODE &&
                !shiftDown ) ) {
            // The shift key means different things in the two UI modes. In VIZCONTROL_MODE a
            // shift-click selects and a plain click animates. In WINDOWS_MODE a plain click
            // selects and a shift-click animates. Animation is skipped when transitions are
            // disabled.
            selectNodeAt( e, curX, curY );
          } else if( !disableTransitions ) {
            // start the transition animation for the clicked point.
            animationThread.start( curX, curY, ht.getDropHighlight() );
          }
        }
      } else if( nodeDragged ||
                 stretching ) {
        // Clearing these flags ends fast painting in update. The full repaint removes the stretch
        // overlay.
        stretching = false;
        stretchDragged = false;
        nodeDragged = false;
        repaintAll();
      }
    }
  }
  
  /**
   * Records the press point, resets the drag flags and counts clicks. Then it either starts a
   * stretch (Alt held), executes the highlighted link on a second click, or ends the gesture as a
   * popup press.
   */
  public void mousePressed(MouseEvent e) {
    int mx = e.getX();
    int my = e.getY();
    
    if( !interactive ) {
      return;
    }
    
    requestFocus();
    this.pressX = mx;
    this.pressY = my;
    nodeDragged = false;
    stretchDragged = false;
    
    // After a popup closes, hoverNode may be stale. A synthetic move re-runs the hit test at the
    // press position.
    if( popupShown ) {
      popupShown = false;
      mouseMoved(e);
    }
    
    boolean shiftDown = ( ( e.getModifiers() & MouseEvent.SHIFT_MASK ) != 0 );
    boolean commandDown = ( ( e.getModifiers() & MouseEvent.ALT_MASK ) != 0 );
    
    // In this branch clicks are counted by time since the previous press, unless native counting
    // was chosen. With a 300 ms delay, presses 250 ms apart give 2 and presses 400 ms apart give
    // 1.
    if( disableTransitions ||
        commandDown ||
        ( uiMode == HTPanel.VIZCONTROL_MODE &&
          shiftDown ) ||
        ( uiMode == HTPanel.WINDOWS_MODE &&
          !shiftDown ) ) {
      //
      // no transition here: count clicks by time (or by the event's click count).
      long millis = e.getWhen();
      clickCount = ( useNativeClickCount ? e.getClickCount() : ( ( millis - lastClickTime ) < this.getDoubleClickMillis() ) ? 2 : 1 );
      lastClickTime = millis;
    } else {
      // When transitions are used, a press during a running animation counts as a second click and
      // stops the animation. A press after the animation has finished counts as one.
      clickCount = ( animationThread.isFinished() ? 1 : 2 );
      if( animationThread.isFinished() ) {
        if( clickCount==2 ) {
          return;
        }
      } else {
        // a press during an animation stops it.
        animationThread.markFinished();
      }
    }
    
    // popupPressed makes mouseDragged and mouseReleased ignore the rest of this gesture.
    // popupTriggered is checked again on release.
    popupPressed = e.isPopupTrigger();
    popupTriggered = popupPressed;
    if( popupPressed ) {
      return;
    }
    
    if( commandDown ) {
      if( !stretchAllowed ) {
        // ignore the rest of this press/drag/release.
        popupPressed = true;
        return;
      }
      // radius is half the smaller layout side. stretchRadius is that value scaled for the current
      // stretch factor. pressDistance is the press point's distance from the layout centre, so a
      // press 30 right of and 40 below the centre gives 50. The two direction flags record whether
      // the press lies inside or outside the current stretch circle, and both are false when it
      // lies exactly on the circle.
      stretching = true;
      int radius = Math.min( layoutBounds.width, layoutBounds.height )/2;
      int xd = layoutBounds.x + layoutBounds.width/2 - mx;
      int yd = layoutBounds.y + layoutBounds.height/2 - my;
      stretchFactor = ht.getStretchFactor();
      stretchRadius = ( int )( ( HyperbolicMath.scaleFactor( STRETCH_RATIO, stretchFactor ) )*radius );
      pressDistance = ( int )Math.sqrt( xd*xd + yd*yd );
      stretchCircleRadius = stretchRadius;
      stretchingInward = ( pressDistance < stretchRadius );
      stretchingOutward = ( pressDistance > stretchRadius );
      repaint();
    } else {
      if( clickCount==1 ) {
      }
      else if( clickCount==2 ) {
        // A second press executes the highlighted link through the tree's client.
        Link dropped = ht.getDropHighlight();
        if( dropped!=null ) {
          ht.client.executeNode( dropped );
        }
      }
    }
  }
  
  public void mouseMoved(MouseEvent e) {
    int mx = e.getX();
    int my = e.getY();
    
    if( !interactive ) {
      return;
    }
    
    // attempt direct match
    Link nearestActive = ht.hitTestNode( null, mx - layoutBounds.x, my - layoutBounds.y, hitTestFlags );
    boolean wasFloating = true; // if an actual hit test passes, we're in it.
    // Without a direct hit, the nearest node is kept only when painter.isVisible returns false for
    // it and the pointer lies strictly within 4 pixels of it on both axes. For a node at x=100,
    // that means x from 97 to 103.
    if( nearestActive==null ) {
      Painter painter = ht.getPainter();
      nearestActive = ht.getNearestNode( mx - layoutBounds.x, my - layoutBounds.y );
      wasFloating = painter.isVisible( nearestActive );
      if( wasFloating ) {
        nearestActive = null;
      } else {
        Point p = new Point();
        ht.getNodePosition( nearestActive, p );
        p.x += layoutBounds.x;
        p.y += layoutBounds.y;
        if( mx<=(p.x-4) || mx>=(p.x+4) || my<=(p.y-4) || my>=(p.y+4) ) {
          // wasn't on the node
          nearestActive = null;
        }
      }
    }
    
    // Feedback is sent only when the hovered link changes. An empty message clears the status when
    // the pointer leaves every node. The client can suppress the default text by returning true
    // from feedbackNode; otherwise the child's text or text2 is sent, with null turned into an
    // empty string.
    if( nearestActive!=hoverNode ) {
      hoverNode = nearestActive;
      ht.setDropHighlight( nearestActive );
      
      if ( nearestActive == null ) {
        ht.client.messageCallBack( "" );
      } else {
        if ( ! ht.client.feedbackNode( nearestActive ) ) {
          String message;
          if( ! feedbackText2 ) {
            message =   ht.getTree().getNodeData( nearestActive.getLinkChild() ).getText();
          } else {
            message =   ht.getTree().getNodeData( nearestActive.getLinkChild() ).getText2();
          }
          if (message==null) {
            message = "";
          }
          ht.client.messageCallBack( message );
        }
      }
      repaint();
    }
    hoverVisible = wasFloating;
  }
    
  public void mouseExited(MouseEvent e) {
    // The highlight is cleared, but hoverNode is kept so that mouseEntered can restore it.
    ht.setDropHighlight( null );
    repaint();
  }
    
  public void mouseEntered(MouseEvent e) {
    ht.setDropHighlight( hoverNode );
    repaint();
  }
    
  /**
   * Pointer moves of 4 pixels or less, by Manhattan distance from the last recorded point, are
   * ignored.
   */
  public void mouseDragged(MouseEvent e) {
    int mx = e.getX();
    int my = e.getY();
    
    if( popupPressed || !interactive ) {
      return;
    }
    // on drag, cancel the floating animation.
    if( Math.abs( mx - pressX ) + Math.abs( my - pressY ) > 4 ) {
      // A drag that passes the threshold stops any running animation.
      if( !animationThread.isFinished() ) {
        animationThread.markFinished();
      }
      if( !stretching ) {
        nodeDragged = true;
        if(pressX==mx && pressY==my) {
          return; // no physical motion, expect another mouse dragged event.
        } else {
          // pressX and pressY advance after each step, so every call moves the tree only by the
          // change since the previous step, in layout coordinates.
          ht.movePointToPoint( pressX - layoutBounds.x, pressY - layoutBounds.y, mx - layoutBounds.x, my - layoutBounds.y );
          repaintNeeded = true;
          repaint();
          pressX = mx;
          pressY = my;
        }
      } else if( stretching ) {
        
        stretchDragged = true;
        
        // The candidate circle radius is the pointer's distance from the layout centre, with each
        // axis difference at least 1. It is capped at 96% of half the smaller side, so a 250x250
        // layout gives a radius of 125 and a cap of 120.
        double radius = Math.min( layoutBounds.width, layoutBounds.height )/2;
        // these varables have to be doubles!!!
        double xDiff = Math.max( 1, Math.abs( mx - layoutBounds.x - layoutBounds.width/2 ) );
        double yDiff = Math.max( 1, Math.abs( my - layoutBounds.y - layoutBounds.height/2 ) );
        int newStretchCircleRadius = ( int )Math.sqrt( xDiff*xDiff + yDiff*yDiff );
        int oldStretchCircleRadius = stretchCircleRadius;
        newStretchCircleRadius = Math.min( ( int )( radius*.96 ), newStretchCircleRadius );
        
        // A direction flag clears as soon as the drag stops moving the circle that way. Outward
        // clears when the radius stops growing, and inward clears when it stops shrinking.
        if( stretchingOutward ) {
          if( newStretchCircleRadius <= oldStretchCircleRadius ) {
            stretchingOutward = false;
          }
        } else if( stretchingInward ) {
          if( newStretchCircleRadius >= oldStretchCircleRadius ) {
            stretchingInward = false;
          }
        }
        int tryRadius;
        // While a direction flag holds and the pointer is past pressDistance in that direction,
        // the circle moves by that excess. For example, an old circle of 80 with pressDistance 100
        // and the pointer at 110 outward gives 90. With a flag set but no progress, the circle
        // stays put. With no flag set, it follows the pointer.
        if( ( stretchingInward && newStretchCircleRadius < pressDistance ) ||
            ( stretchingOutward && newStretchCircleRadius > pressDistance ) ) {
          // shift by the relative separation from the press point.
          tryRadius = oldStretchCircleRadius + ( newStretchCircleRadius - pressDistance );
        } else if( stretchingInward ||
                   stretchingOutward ) {
          tryRadius = oldStretchCircleRadius;
        } else {
          // live drag
          tryRadius = newStretchCircleRadius;
        }
        // The candidate radius, as a fraction of the half side, is converted back to a stretch
        // factor. A factor outside minStretch..maxStretch leaves the circle, pressDistance and the
        // tree unchanged.
        double d = HyperbolicMath.radiusFromAngle( STRETCH_RATIO, tryRadius/radius );
        // only accept stretch factors within the limits.
        if( d <= maxStretch && d >= minStretch ) {
          pressDistance = newStretchCircleRadius;
          stretchCircleRadius = tryRadius;
          ht.setStretchFactor( d );
        }
        
        repaintNeeded = true;
        repaint();
        pressX = mx;
        pressY = my;
      }
      
    }
  }
    
  /**
   * Clicks are handled in mousePressed and mouseReleased, using the panel's own click counting.
   */
  public void mouseClicked(MouseEvent e) {
  }

    /* SPClient / HTClient callbacks */
  public void messageCallBack( String m) {
    setMessage( m );
  }

  public void loadSurrogateNode(Object id) {
    // default does nothing
  }


  /**
   * Interaction is disabled while htAccess reads the URL, and progress and errors are reported
   * through the client. A null model or an exception keeps the current tree. In every case shown,
   * interaction is re-enabled and a full repaint is requested at the end.
   */
  private void loadDataset() {
    TreeDataModel dataModel;
    setEnabled( false );
    ht.getTree();
    try {
      URL dataURL = new URL( datasetUrl ); 
      ht.client.messageCallBack( "Loading tree data set..." );      
      dataModel = htAccess.readFileURL( dataURL, null );
      
    }
    catch( MalformedURLException murl ) {
      ht.client.messageCallBack( murl + ": " + datasetUrl );
      dataModel = null;
    }
    catch( IOException ioe ) {
      ht.client.messageCallBack( datasetUrl + ": problem reading dataset file.  " + ioe );
      dataModel = null;
    }
    if( dataModel!=null ) {
      ht.client.messageCallBack( "Installing tree data set..." );
      ht.setTree( dataModel );
    } else {
      ht.client.messageCallBack( "Could not start the Hyperbolic Tree." );   
    }
    setEnabled( true );
    repaintAll();
  }
  
  public boolean isStretchAllowed() {
    return stretchAllowed;
  }
  
  public boolean isFeedbackText2() {
    return feedbackText2;
  }
  
  public synchronized boolean isEnabled() {
    return interactive;
  }
  
  /**
   * HTLicenseException is a checked Throwable that neither the constructor nor readObject
   * declares, so it is rethrown as an Error.
   */
  private void createTree() {
    StdTreeDataModel m = new StdTreeDataModel();
    stdPainter = new StdPainter( this );
    try {
      ht = new HyperbolicTree( this, m, stdPainter, null, null );
    } catch( HTLicenseException hle ) {
      throw new Error( hle.toString() );
    }
  }

  /*
   * Initialization shared by the c'tor and deserialization.
   */
  private void initialize() {
    // Timed click counting measures the first press against construction time.
    lastClickTime = System.currentTimeMillis();
    repaintNeeded = true;
    
    // layoutBounds is set here and read by paintTree and by every mouse handler.
    computeBounds();
    
    // create this looping thread that renders the animation
    animationThread = new AnimationThread( ht, this );
    animationThread.setPriority( Thread.MAX_PRIORITY );
    animationThread.start();
    
    changeSupport = new PropertyChangeSupport(this);
  }
  
  // set up bounds-related information from the painter.
  private void computeBounds() {
    // The painter's size becomes the layout rectangle, and the StdPainter margins are added to
    // give the preferred size. For example, a 300x200 painter with margins of 10 gives a 320x220
    // preferred size and a layout at (10,10).
    Painter painter = ht.getPainter();
    StdPainter sp = ( painter instanceof StdPainter ) ? ( StdPainter )painter : null;
    
    // the bounding rectangle for rendering the tree.
    //
    prefWidth = (int)painter.getWidth();
    prefHeight = (int)painter.getHeight(); 
    int x = 0; int y = 0;
    if( sp != null ) {
      prefWidth += sp.getLeftMargin() + sp.getRightMargin();
      prefHeight += sp.getTopMargin() + sp.getBottomMargin();
      x = sp.getLeftMargin();
      y = sp.getTopMargin();
    }
    layoutBounds = new Rectangle( x, y, (int)painter.getWidth(), (int)painter.getHeight() );
  }
  
  /**
   * Follows the ImageObserver contract. Returning false stops notifications once the image has
   * failed, been aborted or fully arrived. New frames or bits trigger a full repaint and ask for
   * more updates.
   */
  public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
    if ((infoflags & ImageObserver.ERROR) != 0) {
      return false;
    }
    if ((infoflags & ImageObserver.ABORT) != 0) {
      return false;
    }
    if ((infoflags & ImageObserver.ALLBITS) != 0) {
      repaintAll();
      return false;
    }
    if ((infoflags & ImageObserver.FRAMEBITS) != 0) {
      repaintAll();
      return true;
    }
    if ((infoflags & ImageObserver.SOMEBITS) != 0) {
      repaintAll();
      return true;
    }
    return true;
  }
  
  /**
   * Without Ctrl, all selections are cleared and everything is sent to the back, then hoverNode,
   * if any, is selected and raised. With Ctrl, hoverNode's selection and front state are toggled.
   * The change is painted at once only when no animation frames are pending.
   */
  private void selectNodeAt( MouseEvent e, int x, int y ) {
    Painter painter = ht.getPainter();
    boolean controlDown = ( ( e.getModifiers() & MouseEvent.CTRL_MASK ) != 0 );
    if( !controlDown ) {
      // erase all selection.
      painter.sendToBack( null );
      ht.setSelectedNodes(null);
      if( hoverNode!=null ) {
        // select the clicked on to front
        painter.bringToFront( hoverNode );
        ht.setSelected( hoverNode, true );
      }
    } else {
      if( hoverNode!=null ) {
        if( painter.isUpFront( hoverNode ) ) {
          painter.sendToBack( hoverNode );
          ht.setSelected( hoverNode, false );
        } else {
          painter.bringToFront( hoverNode );
          ht.setSelected( hoverNode, true );
        }
      }
    }
    if( !ht.hasPendingFrames() ) {
      selectionChanged = true;
      repaintAll();
    }
  }
  
  public int getUIMode() {
    return uiMode;
  }
  
  public Color getStretchColor() {
    return stretchColor;
  }
  
    /**
     * Same as the minimum size.
     */
  public Dimension getPreferredSize(){
    return getMinimumSize();
  }
  
  public boolean getPopupOnlyOnNodes() {
    return popupOnlyOnNodes;
  }
  
  public Link getPopupNode() {
    return popupNode;
  }
  
  public PopupMenu getPopup() {
    return popupMenu;
  }
  
    /**
     * Return the thing to paint on the node: the tree's NodeData for n.
     */
  public NodeData getNodeData(Object n, Graphics gp ) {
    return ht.getTree().getNodeData( n );
  }
  
  public Dimension getMinimumSize() {
    return new Dimension( prefWidth, prefHeight );
  }
  
  public double getMinStretch() {
    return minStretch;
  }
  
  public String getMessage() {
    return statusMessage;
  }
  
  public double getMaxStretch() {
    return maxStretch;
  }
  
    /**
     * Return the graphical link representation.
     */
  public LinkData getLinkData( Link l, Graphics gp) {
    return l.getLinkData();
  }
  
  /**
   * Returns null when the resource is absent or access is denied. Otherwise it returns five lines,
   * with null entries past the end of the file. On a read error, the array is returned partly
   * filled.
   */
  private String[] loadLicenseLines() {
    InputStream is = null;
    String[] rlines = null;
    try {
      is = getClass().getResourceAsStream( "/license.dat" );
    }
    catch( SecurityException se ) {
      // resource access not permitted.
    }
    if( is != null ) {
      try {
        BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
        String line = null;
        rlines = new String[5];
        for( int i=0; i<5; i++ ) {
          line = br.readLine();
          rlines[i] = line;
        }
      }
      catch( IOException ioe ) {
      }
    }
    return rlines;
  }
  
  /**
   * Returns whether node labels may be edited.
   */
  public boolean getLabelEdit() {
    return labelEditable;
  }
  
  public HyperbolicTree getHyperbolicTree() {
    return ht;
  }

  public HTAccess getHTAccess() {
    return htAccess;
  }

  
  public Font getFont() {
    return customFont;
  }
  
  public int getDoubleClickMillis() {
    // The animation thread's delay also serves as the double-click interval.
    return animationThread.getDelay();
  }
  
  public boolean getDisableTransitions() {
    return disableTransitions;
  }
  
  public String getDataset() {
    return datasetUrl;
  }
  
  /**
   * Walks up the parent chain and returns the first enclosing Applet, or null when there is none.
   * The result is passed to addLicense.
   */
  private static Applet findApplet( Component c ) {
    if( c != null ) {
      if( c instanceof Applet ) {
        return ( Applet )c;
      }
      Component parent = c.getParent();
      return findApplet( parent );
    }
    return null;
  }
  
  /**
   * Terminates the animation thread when the panel is finalized, as stop does.
   */
  protected void finalize() {
    if( animationThread==null ) {
      return;
    }
    animationThread.terminate();
    animationThread = null;
  }
  
  public boolean feedbackNode(Object n) {
    return false;
  }

  public void executeNode(Object n) {
  }
  
  public void drawMe() {
    repaint();
  }
  
  private void toggleExpanded() {
    // Acts on the link from the last mouseMoved.
    ht.setExpanded( hoverNode, !( ht.getExpanded( hoverNode ) ) );
    repaintAll();
  }

  public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }
  
  public void addNotify() {
    // After super.addNotify the panel is displayable, so createImage can allocate the first
    // offscreen buffer.
    super.addNotify();
    
    // The license and dataset are installed only while the tree is unlicensed, the dataset only
    // through an HTAccess. After that, setDataset loads data directly.
    if( !ht.isLicensed() ) {
      String[] lines = loadLicenseLines();
      Applet applet = findApplet( this );
      try {
        ht.addLicense( lines, applet );
      }
      catch( HTLicenseException hle ) {
        ht.client.messageCallBack( hle.toString() );
      }
      // A null or empty URL, such as the default "", skips loading.
      if( datasetUrl!=null && datasetUrl.length() > 0 && htAccess!=null ) {
        loadDataset();
      }
    }
    
    // set up the panel and offscreen buffer for painting.
    
    Painter painter = ht.getPainter();
    StdPainter sp = ( painter instanceof StdPainter ) ? ( StdPainter )painter : null;
    
    // setSize goes through the overridden setBounds. That sets boundsChanged, so the first
    // paintTree rebuilds the buffer for the actual size.
    setSize( prefWidth, prefHeight );
    // allocate the image to draw into.
    offscreenImage = createImage( prefWidth, prefHeight );
    offscreenGraphics = offscreenImage.getGraphics();
    offscreenGraphics.setFont( customFont );
    
    // the area that actually has tree data.
    //
    if( sp != null ) {
      updateLayoutRect( sp );
    }
    painter.setWidth( layoutBounds.width );
    painter.setHeight( layoutBounds.height );
    painter.setup( offscreenImage, offscreenGraphics, ht );
    
    repaintNeeded = true;
  }
  
  public void addBackground( Graphics g ) {
  }
  
  void onMouseEvent(MouseEvent e) {
  }
  
  /**
   * Default c'tor that uses the StdTreeDataModel d.s. and StdPainter
   * for the rendering and interaction implementation.
   */
  public HTPanel() {
    // In addition to the panel's own listeners, the no-argument constructor registers a
    // PanelMouseListener.
    this( null );
    addMouseListener( new PanelMouseListener( this ) );
  }
  
    /**
     * Creates a panel for the given tree; a new tree is created when ht is null.
     */
  public HTPanel( HyperbolicTree ht ) {
    // With a given tree, that tree's painter determines the bounds. With null, a default tree is
    // created first, and then the panel registers itself for mouse and motion events.
    this.ht = ht;
    customFont = new Font( "Helvetica", Font.PLAIN, 12 );
    if( ht == null ) {
      createTree();
    }
    setBackground( Color.white );
    initialize();
    addMouseListener(this);
    addMouseMotionListener(this);
  }

    /**
     * Transient. readObject rebuilds it and restores its stretch factor and layout style.
     */
    private transient HyperbolicTree ht;
    private HTAccess htAccess;
    public static final int WINDOWS_MODE = 1;
    public static final int VIZCONTROL_MODE = 0;    
    /**
     * Chooses whether a plain click or a shift-click selects instead of animating.
     */
    private int uiMode = HTPanel.VIZCONTROL_MODE;
    /**
     * Limits on the stretch factors accepted while stretch-dragging.
     */
    private double minStretch = .1;
    private double maxStretch = 10;
    private Color stretchColor = Color.black;
    /**
     * An empty value means addNotify loads nothing.
     */
    private String datasetUrl = "";
    private String statusMessage = "";
    private boolean interactive = true;
    private boolean stretchAllowed = true;
    private boolean feedbackText2 = false;
    private boolean disableTransitions = false;
    private boolean popupOnlyOnNodes = false;

    private boolean labelEditable = false;    
    /**
     * Last recorded panel size. paintTree compares it with getSize to detect a resize.
     */
    private transient int prefWidth;
    private transient int prefHeight = 50;
    /**
     * Layout rectangle inside the margins. Hit tests and drags use coordinates relative to its
     * origin.
     */
    private transient Rectangle layoutBounds = null;
    private Font customFont;
    /**
     * Serialized copy of the painter. createTree and writeObject assign it.
     */
    private StdPainter stdPainter;
    private PopupMenu popupMenu;
    // the node the popup menu was invoked on, exposed through getPopupNode().
    private transient Link popupNode;
    private transient long lastClickTime;
    /**
     * Set on every press. The release and press handlers act only on the values 1 and 2.
     */
    private transient int clickCount = 0;
    private transient boolean nodeDragged = false;
  private transient boolean stretching = false;
    private transient boolean stretchDragged = false;
    private transient int stretchRadius;
    private transient int stretchCircleRadius;


    private transient double stretchFactor;
    /**
     * Set on press from the side of the circle that was pressed, and cleared in mouseDragged once
     * that direction stops.
     */
    private transient boolean stretchingOutward;
    private transient boolean stretchingInward;

    private transient boolean popupShown = false;
    private transient boolean popupPressed = false;
    /**
     * Link under the pointer at the last move, or null when there is none.
     */
    private transient Link hoverNode = null;
    private transient boolean hoverVisible = false;
    private transient boolean popupTriggered = false;
    /**
     * Last accepted pointer position during a drag, starting at the press point.
     */
    private transient int pressX;
    private transient int pressY;
    /**
     * Pointer distance from the layout centre, updated whenever a stretch step is accepted.
     */
    private transient int pressDistance;
    // base ratio for converting between stretch factor and stretch circle radius
    private final static double STRETCH_RATIO = LayoutNode.BASE_RADIUS;
    
    private transient boolean repaintNeeded = true;
    private transient boolean selectionChanged = false;
    private transient boolean fontChanged = false;
    /**
     * Set by setBounds so that paintTree rebuilds the buffer even when prefWidth already matches
     * getSize.
     */
    private transient boolean boundsChanged = false;
    
    private transient AnimationThread animationThread = null;
    // If the value of this field is <code>true</code> then the event's own click count is used.
    private transient boolean useNativeClickCount = false;
    /**
     * Four flags filled by hitTestNode. mouseReleased reads indices 2 and 3.
     */
    private transient boolean[] hitTestFlags = new boolean[ 4 ];
    private transient Graphics offscreenGraphics;
  private transient Image offscreenImage;
  private transient PropertyChangeSupport changeSupport;
  
  /**
   * Fixed serialization version, used to match streams against this class.
   */
  static final long serialVersionUID = 2607052419476920599L;
  
}
