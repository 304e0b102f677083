/*
 * Lets an implementer supply the mobileDLDialog used for an engagement.
 */
package com.calveno.mobiledl.ui;

public interface mobileDLEngagement {
    public mobileDLDialog onMobileDLEngagement();
}
