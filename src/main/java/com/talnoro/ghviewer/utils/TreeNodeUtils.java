/*
 * Turns a tree node into an error display: its children are cleared, it gets a warning icon, and a
 * single child holding the message text is added.
 */
package com.talnoro.ghviewer.utils;

import com.talnoro.ghviewer.rules.GHRuleTreeNode;

import javax.swing.tree.DefaultMutableTreeNode;

public class TreeNodeUtils
{
   private final static String WARNING_IMG = "com/talnoro/ghviewer/client/images/warning2.gif";

   public static void setErrorNode(DefaultMutableTreeNode p_node, String p_text)
   {
      p_node.removeAllChildren();

      ((GHRuleTreeNode) p_node.getUserObject()).setIconPath(WARNING_IMG);
      p_node.add(
         new DefaultMutableTreeNode(
            new GHRuleTreeNode(
               null,
               p_text,
               null,
               null,
               WARNING_IMG)));
   }
}
