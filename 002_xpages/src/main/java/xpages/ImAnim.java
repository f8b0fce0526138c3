/*
 * Contract for media readers: open a file, then query size and frames, and write a resized copy
 * when rescaleImplemented allows.
 */
package xpages;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

public interface ImAnim 
{
  public void open(File ficImEntree) throws IOException;
  public int getWidth();
  public int getHeight();
  public int getImageCount();
  public Image getImage(int numImage) throws IOException;
  public boolean rescaleImplemented();
  public void rescale(File fichierSortie, int w, int h) throws IOException;
}
