/*
 * Contract for a list that can be sorted, filtered, enabled or disabled, and exported to a file.
 */
package com.calveno.model;

import java.io.File;

public interface ExportableListInterface {
    void SetSortOrder(String field);

    void SetFilter(String field);

    void setListEnabled(boolean enabled);

    File exportList(String exportType);

    String getStatusText();

    String getExportFilename();
}
