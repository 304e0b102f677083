package com.android.identity;

/**
 * The namespaces and data elements written into a credential by
 * {@link WritableIdentityCredential#personalize}. Nothing in the app provisions credentials, so
 * the type carries no members.
 */
public class PersonalizationData {
}
