package com.callazo.green.addonsupport.access.node;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.ReadOnlyException;
import com.callazo.green.addonsupport.access.value.StaleValueException;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Node object represents a node from the namespace exposed by e3.
 *
 */
public interface Node
{
    /**
     * Gets the locally-cached string value associated with this node for use in
     * eval expressions. Notice that this may return null in many cases; for example,
     * the nodes that represent points or objects do not hold values. For you to
     * get a value from one of these kinds of nodes, use {@link #evalToNode(java.lang.String)} on the node,
     * passing in the string path reference to another node, and then fetch the value
     * from the resulting node.
     * @return The value associated with this value.  If there is no associated value, null is returned.
     * @throws StaleValueException if a cached value is expected
     */
    @Nullable
    String getValue() throws StaleValueException;

    /**
     * Sets the internal string value associated with this Node to the
     * specified value.
     * @param value the value to be associated with this Node
     * @throws InvalidValueException if the value to be set is not in an accepted format
     * @throws ReadOnlyException if the node is presented in read-only mode
     * @throws WritePrivilegeException if the credential doesn't grant write access to this node
     */
    void setValue(@Nullable String value) throws InvalidValueException, ReadOnlyException, WritePrivilegeException;

    /**
     * Gets the displayable string value associated with this no
     * @return the displayable string value associated with this node
     * @throws StaleValueException if a cached value is expected
     */
    @Nullable
    String getDisplayValue() throws StaleValueException;

    /**
     * Sets the displayable string value associated with this no
     * @param displayValue the displayable value associated with this node
     * @throws InvalidValueException if the value cannot be set as specified
     */
    void setDisplayValue(@Nullable String displayValue) throws InvalidValueException;

    /**
     * Returns the displayable (default language) name associated with the node.
     * Because the actual names are localizable, this has the side-effect of
     * finding and opening up the appropriate resource package, then doing a lookup.
     * The node itself does not manage the name.
     * @return The display name associated with this node.
     */
    @NotNull
    String getDisplayName();

    /**
     * Gets the displayable (localized) name
     * @param locale the desired locale for the name
     * @return The localized name of the node
     */
    @NotNull
    String getDisplayName(@NotNull Locale locale);

    /**
     * Returns the string reference name of this node.
     * @return The reference name unique to this node.
     */
    @NotNull
    String getReferenceName();

    /**
     * Gets a relative reference path from this node to the reference node.
     * This string name of the node may be used in sub-node referencing
     * via the {@link #evalToNode(String)} method.
     *
     * @param node the node to create a relative reference to (if null is supplied, the immediate parent is assumed)
     * @return a relative reference path created for this node
     */
    @NotNull
    String getRelativeReferencePath(@Nullable Node node);

    /**
     * Gets a node from this node by a specified relative path. This
     * method is used in the namespace reference syntax to navigate through nodes leading
     * to another node.
     * @param path the string-formatted path to the node
     * @return the node at the end of the specified path
     * @throws NodeNotFoundException if the path doesn't lead to a node in the system
     */
    @NotNull
    Node evalToNode(@NotNull String path) throws NodeNotFoundException;

    /**
     * Uses the parentNode as a starting point from which to eval a sub-node, then gets
     * the value from the sub-node as a string. This is the same as calling
     * {@link #evalToNode(java.lang.String)}, and then calling {@link #getValue()}
     * on that sub-node
     * @param path The path from this parentNode to the target node
     * @return the string value from the node located at path
     * @throws NodeNotFoundException if the path doesn't lead to a node in the system
     * @throws StaleValueException if the value hasn't yet been calculated
     */
    @Nullable
    String eval(@NotNull String path) throws NodeNotFoundException, StaleValueException;

    /**
     * Gets all the children of this node.  This might return
     * an empty list if this node doesn't have children
     *
     * @return The list of children
     */
    @NotNull
    List<Node> getChildren();

    /**
     * Tells whether or not there is a parent node.
     * @return <code>true</code> if this node has a parent, <code>false</code> otherwise
     */
    boolean hasParent();

    /**
     * Gets the parent node of this node
     * @return the parent node of this node
     * @throws NodeNotFoundException if there isn't a parent node
     */
    @NotNull
    Node getParent() throws NodeNotFoundException;

    /**
     * Gets the Location object of this node, using a Tree as the starting point.
     * @param startTree the tree (namespace) to get the Location object from
     * @return the Location corresponding to this node
     * @throws UnresolvableException if the Location can't be found from the provided tree
     */
    @NotNull
    Location resolveToLocation(Tree startTree) throws UnresolvableException;
}
