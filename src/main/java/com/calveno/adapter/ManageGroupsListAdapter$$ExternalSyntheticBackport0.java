/*
 * Declares an empty final class with no fields or methods.
 */
package com.calveno.adapter;

public final class ManageGroupsListAdapter$$ExternalSyntheticBackport0 {
}
