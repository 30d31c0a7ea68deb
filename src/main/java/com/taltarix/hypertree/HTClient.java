package com.taltarix.hypertree;

/**
 * Callbacks the tree makes to its host. HTPanel implements all of them and routes messageCallBack
 * to its message property.
 */
public abstract interface HTClient {
  // client code messaging back to application
  //
  public void executeNode(Object successorNode);
  
  // Implemented by clients who wish to change default feedback display.
  //
  // If this function returns true, the default message will not be displayed.
  //
  // messageCallBack("") is used to clear the message when node == null.
  //
  public boolean feedbackNode(Object node);
  
  public void loadSurrogateNode(Object node);
  
  public void messageCallBack(String message);
  
  public void drawMe();
}
