package com.calveno.mobiledl.document;

/**
 * The data elements of a mobile driving licence (ISO 18013-5, namespace "org.iso.18013.5.1")
 * that this app reads from a reader response.
 */
public class RequestMdl {

    public enum DataItems {
        FAMILY_NAME("family_name"),
        GIVEN_NAMES("given_name"),
        BIRTH_DATE("birth_date"),
        ISSUE_DATE("issue_date"),
        EXPIRY_DATE("expiry_date"),
        ISSUING_AUTHORITY("issuing_authority"),
        DOCUMENT_NUMBER("document_number"),
        PORTRAIT("portrait"),
        // Driving privileges: a CBOR array, received but not stored.
        EXTRA("driving_privileges"),
        SEX("sex"),
        HEIGHT("height"),
        EYE_COLOUR("eye_colour"),
        RESIDENT_ADDRESS("resident_address"),
        RESIDENT_CITY("resident_city"),
        RESIDENT_STATE("resident_state"),
        RESIDENT_POSTAL_CODE("resident_postal_code"),
        AGE_IN_YEARS("age_in_years"),
        SIGNATURE_USUAL_MARK("signature_usual_mark"),
        // Sex as text ("M"/"F" or "1"/"2"), for issuers that send it as a string element.
        GENDER("gender");

        private final String identifier;

        DataItems(String identifier) {
            this.identifier = identifier;
        }

        public String getIdentifier() {
            return identifier;
        }
    }
}
