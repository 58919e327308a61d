/*
 * Base for classes that turn themselves into JsonNode trees. A subclass builds its own node in
 * toJsonNode and uses the protected helpers to add named children to a dictionary node or unnamed
 * items to a list node. Nested containers are converted through their own toJsonNode and then
 * renamed to fit their slot. Every add helper skips null, so absent fields never appear in the
 * tree. jsonHasChild and jsonGetChild read a tree back by name with a linear scan in insertion
 * order.
 */
package com.velneria.timapi.protocol;

import java.util.NoSuchElementException;

/**
 * Base class for all container class. Can append all supported child types (objects,
 * containers and lists).
 */
public abstract class SaferpayContainer {

    /**
     * Initializes an <code>SaferpayContainer</code> object.
     */
    public SaferpayContainer() {

    }

    /**
     * Copy contructor. The base class itself holds no parameters; subclasses copy
     * their parameters from the other container.
     *
     * @param other The other container object. Lists must be implemented in subclass.
     */
    public SaferpayContainer(SaferpayContainer other) {

    }

    /**
     * Converts this container into a node object.
     */
    public abstract JsonNode toJsonNode();

    /**
     * Checks, whether the given parent node has a child with the given name.
     *
     * @param parent Parent node to search for child. Parent must be a dictionary.
     * @param name Name of the child.
     * @return Returns <code>true</code> if an appropriate child was found.
     */
    protected boolean jsonHasChild(JsonNode parent, String name) {
        // Linear scan over the children in the order they were added, so cost grows with the
        // number of children.
        for (JsonNode child : parent.getChildren()) {
            // Every child must have a name; a list child with a null name makes this throw
            // NullPointerException, which is why the parent must be a dictionary.
            if (child.getName().equals(name))
                return true;
        }
        // The first matching child wins; later children with the same name are never seen.
        return false;
    }

    /**
     * Returns a child with the given name.
     *
     * @param parent Parent node to search for child. Parent must be a dictionary.
     * @param name Name of the child.
     *
     * @return Node object of the child. If no child was found, throws a <code>NoSuchElementException</code>.
     */
    protected JsonNode jsonGetChild(JsonNode parent, String name) {
        for (JsonNode child : parent.getChildren()) {
            // Same null-name rule as jsonHasChild; a dictionary parent is required.
            if (child.getName().equals(name))
                return child;
        }
        // Unlike jsonHasChild, a miss is an exception, so callers that allow an absent field must
        // ask jsonHasChild first.
        throw new NoSuchElementException();
    }

    /**
     * Appends a child object to the given node. If the <code>childValue</code> parameter
     * is <code>null</code>, the value is not appended and the method returns simply.
     * 
     * @param parent The node to append the child to. The parent node must always be a dictionary.
     * @param childName The name of the child that is created and added.
     * @param childValue The value of the child. The value must be either a primitive
     *      Java object (string, int, long, float, double) or enum.
     */
    protected void jsonAddChild(JsonNode parent, String childName, Object childValue) {
        // A null value adds no child at all, so an absent field is left out of the JSON instead of
        // written as null.
        if (childValue == null)
            return;

        // create new node
        JsonNode child = new JsonNode(childName);
        // The value is kept as the Java object itself; nothing here checks its type or turns it
        // into text.
        child.setValue(childValue);

        // add to parent
        parent.getChildren().add(child);
    }

    /**
     * Appends a container as a new child node to this container. The same rules apply
     * to this method as to the non-container variant. If the <code>childContainer</code>
     * parameter is <code>null</code>, the method returns simply.
     *
     * @param parent The node to append the child to. The parent node must always be a dictionary.
     * @param childName The name of the child that is created and added.
     * @param childContainer The subcontainer that the child represents.
     */
    protected void jsonAddChild(JsonNode parent, String childName, SaferpayContainer childContainer) {
        // A bare null argument resolves to this overload, being more specific than Object, and is
        // skipped here before toJsonNode could be called on it.
        if (childContainer == null)
            return;

        // create child node
        JsonNode child = childContainer.toJsonNode();
        // The container's own node gets the member name here, overwriting any name it had.
        child.setName(childName);

        // append to parent
        parent.getChildren().add(child);
    }

    /**
     * Appends a child object to the given node's list.
     * 
     * @param parent The node to append the child to. The parent node must always be a list.
     * @param childValue The value of the child. The value must be either a primitive
     *      Java object (string, int, long, float, double) or enum.
     */
    protected void jsonAddListChild(JsonNode parent, Object childValue) {
        // A null item is skipped, so the list gets shorter instead of holding a JSON null.
        if (childValue == null)
            return;

        // create new node
        JsonNode child = new JsonNode(null);
        // A null name marks a list item; a list built this way must not be searched with
        // jsonHasChild or jsonGetChild, which call equals on each name.
        child.setValue(childValue);

        // add to list
        parent.getChildren().add(child);
    }

    /**
     * Appends a container as a new child node to the given node's list. The same rules
     * apply to this method as to the primitive variant. If the <code>childContainer</code>
     * parameter is <code>null</code>, the method returns simply.
     *
     * @param parent The node to append the child to. The parent node must always be a list.
     * @param childContainer The subcontainer that the child represents.
     */
    protected void jsonAddListChild(JsonNode parent, SaferpayContainer childContainer) {
        // Null is checked before conversion, as in the named variant.
        if (childContainer == null)
            return;

        // create child node
        JsonNode child = childContainer.toJsonNode();
        // The name is cleared because the writer rejects named children inside a list.
        child.setName(null);

        // append to list
        parent.getChildren().add(child);
    }
}
