package com.talnoro.ghviewer.api;

/**
 * Represents a node in the GHViewer browser tree
 *
 */
public interface IDatasourceBrowserNode {

    /**
     * Sets the title of the node
     * @param p_title the display title of the node
     */
    void setTitle(String p_title);

    /**
     * Sets the display tooltip of the node
     * @param p_tooltip the tooltip text of the node
     */
    void setTooltip(String p_tooltip);

    /**
     * Sets the display icon of the node
     * @param p_icon the icon as an image file path
     */
    void setIconPath(String p_icon);

    /**
     * Used to indicate that an error has occured when creating the node and it cannot be expanded
     * @param p_errorMsg the error message to be displayed to the user
     */
    void setAsError(String p_errorMsg);

    /**
     * Adds context data to the node which will be used for filtering queries to display data for the node correctly
     *
     * @param p_contextName the variable name of the context variable
     * @param p_contextType the java type of the context variable
     * @param p_contextValue the value of the context variable
     * @param hidden whether or not to hide the context in the user interface
     */
    void addContext(String p_contextName, String p_contextType, String p_contextValue, boolean hidden);

    /**
     * Adds a child node to the current node
     * @param p_value the value of the attribute for this node level
     * @param p_title the title as to be displayed in the browser
     * @param p_tooltip the tooltip as to be displayed in the browser
     * @param p_icon the icon to be displayed in the browser
     * @return a reference to the new child node
     */
    IDatasourceBrowserNode addNode(String p_value, String p_title, String p_tooltip, String p_icon);
}
