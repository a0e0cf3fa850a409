/*
 * Accepts only files whose whole name is digits plus lowercase .xml, like 123.xml.
 */
package soltetec.solrindex;

import java.io.File;
import java.io.FileFilter;

public class XmlFileFilter implements FileFilter {

  @Override 
  public boolean accept(File file) {
      
    return file.getName().matches("^(\\d+)\\.xml$");
  }
}
