/*
 * Runs a group of child nodes as one step. update advances each child that has not finished yet
 * and reports completion once every child has finished. reset passes the reset down to each child.
 */
package unnamed;

public final class CompositeNode
  extends Node
{
  public GrowableList children;
  public boolean[] doneFlags;
  
  
  /**
   * doneFlags must have at least children.size() entries, and the constructor does not allocate
   * it. A child flagged done is not updated again. With no children, the count 0 meets 0 and the
   * method returns true.
   */
  public final boolean update(DeployAction actionContext, ObjectMap objectMap) {
  
    int numberOfChildrenComplete = 0;
    int numberOfChildren = children.size();
    for (int i = 0; i < numberOfChildren; i++) {
      Node child = (Node)children.get(i);
      if ( doneFlags[i] || child.update(actionContext, objectMap)) {
        doneFlags[i] = true;
        numberOfChildrenComplete++;
      }
      
    }

    if (numberOfChildrenComplete >= numberOfChildren) {
      return true;
    }
    return false;
  }
  
  /**
   * Only the children are reset; doneFlags keep their values, so update still skips children
   * flagged earlier.
   */
  public final void reset() { 
    
    int numberOfChildren = children.size();
    Node child = null;
    for (int i = 0; i < numberOfChildren; i++) {
      child = (Node)children.get(i);
      child.reset();
    }
  }
  
  public CompositeNode(int nodeId, String bindingPath) {  
    id = nodeId;
    path = bindingPath;
    children = new GrowableList(10, 10);
  }
}
