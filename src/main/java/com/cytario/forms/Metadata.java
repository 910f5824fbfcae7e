/*
 * Common name, deletable flag and timestamp access shared by metadata types such as
 * FormDefinitionMetadata.
 */
package com.cytario.forms;

public interface Metadata {

    String getName();

    void setName(String name);

    boolean isDeletable();

    void setTimestamp(long timestamp);

    long getTimestamp();
}
