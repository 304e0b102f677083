// Stand-in for the Zebra Scanner Control SDK's FirmwareUpdateEvent (vendor device SDK, not served): used as a type only.
package com.zebra.scannercontrol;

public class FirmwareUpdateEvent {
}
