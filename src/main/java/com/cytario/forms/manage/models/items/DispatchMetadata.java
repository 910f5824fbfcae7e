/*
 * Mutable Serializable bean; each of its four fields has a plain getter and setter and may be
 * null.
 */
package com.cytario.forms.manage.models.items;

import com.cytario.forms.manage.models.datarecords.Coordinates;

import java.io.Serializable;

/**
 * What a dispatcher attached to an inbox record: notes, priority, due date (ms) and a location.
 */
public class DispatchMetadata implements Serializable {

    /**
     * Fixed at 1 so stored or passed instances still deserialize after compatible changes;
     * changing it makes older serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String notes;
    private String priority;
    /**
     * Boxed so null can mean no due date; unboxing a null value throws NullPointerException.
     */
    private Long dueDate;
    private Coordinates coordinates;

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public Long getDueDate() {
        return dueDate;
    }

    public void setDueDate(Long dueDate) {
        this.dueDate = dueDate;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }
}
