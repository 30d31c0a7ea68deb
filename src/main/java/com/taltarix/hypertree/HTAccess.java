package com.taltarix.hypertree;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Reads and writes tree data for a HyperbolicTree. Call setHt before readFileURL or writeFile so
 * the tree is available.
 */
public interface HTAccess {
  // set this before doing any data access
  public void setHt(HyperbolicTree ht);

    /** Returns the tree given to setHt().
  */
  public HyperbolicTree getHt();


    /**
   * Reads in a tree from fileURL and returns it.
   * @param fileURL a locator for the data
   * @param result an object that the model may fill in for the caller
   */
  public TreeDataModel readFileURL(URL fileURL, Object result) throws IOException;

  /**
   * Writes tree t out to outputFile.
   */
    public void writeFile(File outputFile, Object t) throws IOException;
}
