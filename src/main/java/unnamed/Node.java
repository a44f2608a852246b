/*
 * Base of the node tree. Each node carries an id and a path whose "/#"-separated segments
 * getSegment returns, and subclasses supply update and reset.
 */
package unnamed;

public abstract class Node
{
  protected int id;
  protected String path;
  
  
  public final int getId() {
    return id;
  }
  
  /**
   * Returns the segment after depth separators; a depth past the last separator returns the final
   * segment. Example: "a/#b/#c" at depth 1 gives "b".
   */
  public final String getSegment(int depth) {
  	
    int offset = 0;
    int idx = 0;
    while (((idx = path.indexOf("/#", offset)) >= 0) && (!(--depth<0))) { 
      offset = idx + "/#".length();
    }
    if (idx < 0) {
      return path.substring(offset, path.length());
    }
    return path.substring(offset, idx);
  }
  
  public abstract boolean update(DeployAction actionContext, ObjectMap objectMap);
  public abstract void reset();
}
