// Stand-in for the Zebra Scanner SDK's ConfigurationUpdateEvent (vendor device SDK, not served): used as a type only.
package com.zebra.barcode.sdk.sms;

public class ConfigurationUpdateEvent {
}
