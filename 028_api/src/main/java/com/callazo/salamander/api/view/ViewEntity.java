package com.callazo.salamander.api.view;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Defines the base interface to represent Entities in the ViewBuilder.  These can be used for controlling the properties
 * of each element added to the View.
 */
// Used so that we can return all the entities in the views from the View Builder.
public interface ViewEntity {
    /**
     * Gets the rectangle that describes where the entity is located in the View along with its size.
     *
     * @return a rectangle with the location and size of the entity.
     */
    Rectangle getExtents();

    /**
     * Get the index of the entity counting from the top of the list.  Lower values indicates
     * higher priority, 0 being highest.  The index can be used to set the stacking order of entities
     * for viewing, or for z-order selection.
     *
     * @return the integer index of this entity.
     */
    int getEntityPosition();

    /**
     * Retrieves the type of entity that this is.
     *
     * @return The string name of the type of entity
     */
    String getType();

    /**
     * Gets the name associated with the entity.
     *
     * @return the name of the entity.
     */
    String getName();

    /**
     * Gets the reference name for the entity.
     *
     * @return the reference name of the entity
     */
    String getReferenceName();

    /**
     * Check if entity should be removed from the View when the view is saved.
     *
     * @return true if entity should be deleted
     */
    boolean isMarkForDelete();

    /**
     * Mark this entity to be deleted so that it will not appear in the view when it
     * is next saved.
     *
     * @param forDelete true if entity should be deleted upon next save operation;
     *                  false if it should be saved as is
     */
    void markForDelete(boolean forDelete);

    /**
     * Set if entity should be movable i.e. whether users can drag-n-drop the entity
     * and position it anywhere they wish.
     *
     * @param moveable the state of being moveable
     */
    void setIsMoveable(boolean moveable);

    /**
     * Queries whether or not the entity is able to be moved around by users in the
     * ViewBuilder.
     *
     * @return if entity should be able to be moved by users or not
     */
    boolean isMovable();

    /**
     * Positions the entity at the provided coordinate point.
     *
     * @param x location of origin along x-axis, i.e. width
     * @param y location of origin along y-axis, i.e. height
     */
    void setLocation(int x, int y);

    /**
     * Retrieve the size defined for this page in the view document.
     *
     * @return the size of the page
     */
    Dimension getPageSize();
}
